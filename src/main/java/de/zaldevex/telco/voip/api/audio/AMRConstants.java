package de.zaldevex.telco.voip.api.audio;

/**
 * AMR-NB frame sizes by frame type (RFC 4867, table 1a): speech modes 0-7, SID frames 8-11,
 * reserved 12-14 and no data 15. Byte counts exclude the one-byte frame header; -1 marks a type
 * that must not occur.
 */
public interface AMRConstants {
	int[] amr_bits_count = { 95, 103, 118, 134, 148, 159, 204, 244, 39, 43, 38, 37, -1, -1, -1, 0 };

	int[] amr_bytes_count = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, -1, -1, -1, 0 };
}
