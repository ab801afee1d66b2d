package app.audio2;

import app.audio.SignalEncoder;

import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.util.List;

/**
 * Continuous-phase two-tone modulator. A zero bit switches between the space and mark tones, and a
 * one bit lengthens the current tone. phase is not reset at a switch.
 */
public abstract class ToneGenerator extends SignalEncoder {
    private final int spaceRate;
    private final int markRate;

    private double carry;         // Fractional sample left over from the previous tone
    private double phase;         // Calculate the next sample for the sine wave
    private double tonePhase;     // Phase angle for the Q tone
    private double toneStep;      // Radian step for the Q tone
    private final double period;  // Sample period, in seconds
    private final float amplitude; // Relative amplitude of the two tones
    private double bitPhaseStep;   // Number of samples per bit

    private int sampleIndex;      // Number of bit periods since the last tone change
    private boolean mark;         // True while the mark tone is being sent

    public ToneGenerator(int sampleRate,
                           int spaceRate,
                           int markRate,
                           int preamble, int tail,
                           int efec,
                           boolean thirtyTwoBit,
                           float baudRate,
                           float fieldPower,
                           float amplitude,
                           int auxChannelAssignment,
                           SessionConfig configuration) {
        super(sampleRate, 1, 1, preamble, tail, efec, thirtyTwoBit, baudRate, fieldPower, auxChannelAssignment, configuration);
        this.spaceRate = spaceRate;
        this.markRate = markRate;
        this.amplitude = amplitude;
        this.sampleIndex = 0;
        this.period = 1.0 / sampleRate;
        this.bitPhaseStep = period * getCodecStatus();
        this.mark = false;
        carry = 0.0;
        phase = 0.0;
        tonePhase = 0.0;
        toneStep = 0.0;
    }

    // Generate a single sampled amplitude.
    private void emitSample(float amplitude){
        // The parameter amplitude shadows the field this.amplitude. The second channel carries an
        // independent sine only when the output is dual-channel.
        float sampleQ = this.isDualChannel() ? (float)Math.sin(tonePhase += toneStep) : 0.0f;

        // Scale one tone relative to the other.
        if (this.amplitude > 1.0f) {
            if (mark) {
                amplitude /= this.amplitude;
            }
        } else if (this.amplitude >= 0.0f && this.amplitude < 1.0f) {
            if (!mark) {
                amplitude *= this.amplitude;
            }
        }
        try {
            writeFrame(amplitude, sampleQ);
        } catch (IOException error){
        }
    }

    // Generate the tone for the bits counted so far.
    private void emitTone(){
        int i;
        double nSamples;
        double currentRate = mark ? markRate : spaceRate;
        double phaseStep = currentRate * 2.0 * Math.PI / getCodecStatus();

        nSamples = sampleIndex * bitPhaseStep;
        // carry is the part of the previous tone's last step that overran that tone. Example: 3.3
        // samples emits 4 and leaves carry 0.7. The next 3.3 then emits one partial step and 3
        // full steps, leaving carry 0.4.
        if (carry != 0.0){
            emitSample((float)Math.sin(phase += carry * phaseStep));
            nSamples -= carry;
        }
        for (i = 0; i < nSamples; ++i){
            emitSample((float)Math.sin(phase += phaseStep));
        }
        carry = i - nSamples;
    }


    // A zero bit switches the tone; a one bit extends the current tone.
    @Override
    protected void writeBit(boolean bit){
        if (!bit){
            // The pending tone is emitted before toggling. sampleIndex restarts at 1 because the
            // zero bit itself belongs to the new tone.
            emitTone();
            mark = !mark;
            sampleIndex = 1;
        } else {
            ++sampleIndex;
        }
    }

    // Encode a list of packets. Nothing is done for an empty list.
    public void encodePackets(List packets){
        if (!packets.isEmpty()) {
            // Every call starts on the space tone with zero phase and no carry.
            carry = 0.0;
            this.mark = false;
            phase = 0.0;
            tonePhase = 0.0;
            toneStep = 2.0 * Math.PI * getBaseLevel() / getCodecStatus();
            bitPhaseStep = period * getCodecStatus();

            sampleIndex = 1;
            super.encodePackets(packets);
            // Emit the final tone.
            writeBit(false);
            flushOutput();
        }
    }
}
