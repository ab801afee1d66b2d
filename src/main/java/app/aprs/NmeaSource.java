/*
 * Names three NMEA sentence types plus a value called OTHER.
 */
package app.aprs;

enum NmeaSource { NMEA_SOURCE_OTHER, NMEA_SOURCE_GLL, NMEA_SOURCE_GGA, NMEA_SOURCE_RMC }
