package app.solnovex;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

/// <summary>
/// Once a SOLNOVEX frame is decoded, parse the header.
/// </summary>
public class ResponseDecoder extends ByteArrayOutputStream {

    /// <summary>
    /// Decoding Process states
    /// </summary>
    private enum ResponseState {
        PROCESSING_CHANNEL,         // expecting channel
        PROCESSING_OPCODE,          // expecting opocode
        PROCESSING_PAYLOAD_DATA_LENGTH, // expecting length - 1
        PROCESSING_PAYLOAD_DATA,        // expecting data N bytes
        PROCESSING_PAYLOAD_TEXT,        // expecting string + stop byte
        PROCESSING_COMPLETE,            // packet is fine
        PROCESSING_ERROR                // decoder saw something unexpected in the byte stream
    }

    /// <summary>
    /// Result of processing a response
    /// </summary>
    public enum ResponseResult {
        PROCESSING_PACKET_ONGOING,  // waiting for more bytes
        PROCESSING_PACKET_COMPLETE, // packet is fine
        PROCESSING_PACKET_ERROR     // parsing error
    }

    /// <summary>
    /// Track response state
    /// </summary>
    private ResponseState channel = ResponseState.PROCESSING_CHANNEL;
    /**
     * Stays null unless a text command 0x01 to 0x05 was parsed; getText returns null and describe
     * appends nothing in that case.
     */
    private StringBuilder text = null;  // allocated for text payloads
    private byte channelNumber = 0;
    private byte command = 0;
    private int expectedLength = 0;
    
    /// <summary>
    /// Getter for channel. 
    /// Assumes a complete response.
    /// </summary>
    /// <returns>channel number</returns>
    public byte getChannel() {
        return channelNumber;
    }

    /// <summary>
    /// Assumes a complete response
    /// </summary>
    /// <returns>data payload, null if none</returns>
    public byte[] getData() {
        byte[] data = null;
        // An empty buffer yields null rather than an empty array.
        if (size() > 0) {
            data = toByteArray();
        }
        return data;
    }

    /// <summary>
    /// Getter for command of response
    /// </summary>
    /// <returns>command byte</returns>
    public byte getCommand() {
        return command;
    }

    /// <summary>
    /// Attempt to describe the packet in a human readable string
    /// </summary>
    /// <returns>description of the packet</returns>
    public String describe() {
        // 3 is only the initial capacity; the builder grows as needed.
        StringBuilder b = new StringBuilder(3);

        // Output begins with "[channel][command]", e.g. "[0][1]" followed by the text.
        b.append(String.format(Locale.US, "[%1$d][%2$d]", channelNumber, command));
        switch (command) {
            case (byte)0x00: {
                    break;
                }
            case (byte)0x01: {
                    if (text != null) 
                        b.append(text);
                    break;
                }
            case (byte)0x02: {
                    if (text != null) 
                        b.append(text);
                    break;
                }
            case (byte)0x03: {
                    if (text != null) 
                        b.append(text);
                    break;
                }
            case (byte)0x04: {
                    if (text != null) 
                        b.append(text);
                    break;
                }
            case (byte)0x05: {
                    if (text != null) 
                        b.append(text);
                    break;
                }
            case (byte)0x06:             
            case (byte)0x07: {
                    // data length here (not shown when text)
                    b.append(String.format(Locale.US, "[%1$d]", toByteArray().length - 1));
                    // the data as hex
                    b.append(CoordinateUtils.bytesToHex(toByteArray()));
                    break;
                }
            default: { 
                    break;
                }
        }

        return b.toString();
    }

    /// <summary>
    /// Get the response as text
    /// </summary>
    /// <returns>text payload, null if none</returns>
    public String getText() {
        String string = null;
        if (text != null) {
            string = text.toString();
        }
        return string;
    }

    /// <summary>
    /// Log packet at the appropriate representation
    /// </summary>
    /// <param name="logPrefix">prefix for the log entry</param>
    public void logPacket(String logPrefix) {
        // show the received packet
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "←" + " " + describe(), logPrefix);
    }

    /// <summary>
    /// Process the next byte of this response
    /// </summary>
    /// <param name="value">next byte</param>
    /// <returns>state of the response</returns>
    public ResponseResult process(byte value) throws IOException {
        ResponseResult result = ResponseResult.PROCESSING_PACKET_ONGOING;

        // reset ?
        switch (channel) {
            // if last packet was completed or bad, reset and start next
            case PROCESSING_COMPLETE:
            // Clearing waits until the first byte of the next response, so the getters keep
            // returning the finished response until process is called again. channelNumber is
            // overwritten before the next command is read.
            case PROCESSING_ERROR: 
                {
                    channel = ResponseState.PROCESSING_CHANNEL;
                    reset();
                    text = null;
                    command = 0;
                }
                break;
        }
        
        switch (channel) {
            case PROCESSING_CHANNEL:
                // channel number is 0 to 4, other bytes are skipped
                if (value >= 0 && value <= 4) {
                    channelNumber = value;
                    channel = ResponseState.PROCESSING_OPCODE;
                }

                break;
            case PROCESSING_OPCODE: {
                    // The whole byte is kept; no flag bits are masked off here.
                    command = value;

                    // set the next state
                    switch (command) {
                        case (byte)0x00: {
                                // nothing to track, we are done
                                channel = ResponseState.PROCESSING_COMPLETE;
                                result = ResponseResult.PROCESSING_PACKET_COMPLETE;
                                break;
                            }
                        case (byte)0x01:
                        case (byte)0x02:
                        case (byte)0x03:
                        case (byte)0x04:
                        case (byte)0x05:
                        {
                            // process the text payload
                            channel = ResponseState.PROCESSING_PAYLOAD_TEXT;
                            text = new StringBuilder(5);
                            break;
                        }
                        // Commands 0x06 and 0x07 carry a binary payload preceded by a
                        // length-minus-one byte.
                        case (byte)0x06:                    
                            case (byte)0x07: {
                                // need the length byte
                                channel = ResponseState.PROCESSING_PAYLOAD_DATA_LENGTH;
                                break;
                            }
                        default: {
                                // something isn't correct
                                result = ResponseResult.PROCESSING_PACKET_ERROR;
                                channel = ResponseState.PROCESSING_ERROR;
                                break;
                            }
                    }
                }
                break;

            case PROCESSING_PAYLOAD_DATA_LENGTH:
                {
                    // 0x00 means 1 byte and 0xff means 256.
                    expectedLength = (value &0xff) + 1;
                    channel = ResponseState.PROCESSING_PAYLOAD_DATA;
                }
                break;
            case PROCESSING_PAYLOAD_DATA:
                {
                    // Completion is judged by size(), which is 0 at this point because of the
                    // reset in the first switch.
                    write(value);
                
                    // see if done
                    if (size() == expectedLength) {
                        channel = ResponseState.PROCESSING_COMPLETE;
                        result = ResponseResult.PROCESSING_PACKET_COMPLETE;
                    }
                }
                break;
            case PROCESSING_PAYLOAD_TEXT:
                {
                    // see if done
                    if (value == 0x00) {
                        // The terminator is not appended.
                        channel = ResponseState.PROCESSING_COMPLETE;
                        result = ResponseResult.PROCESSING_PACKET_COMPLETE;
                    } else {
                        if (text != null) {
                            // Each byte becomes the char with the same code 0 to 255, with no
                            // multi-byte decoding.
                            text.append((char)(value &0xff));
                        }
                    }
                }
                break;
        }

        return result;
    }
}
