/*
 * Breaks a character stream into tokens for a CSS-style grammar: punctuation, '~=', '|=', '<!--',
 * '-->', four '@' keywords, identifiers, numbers, strings, comments, '#' names, unicode ranges and
 * the url(, rgb( and rect( forms. getNextToken marks a token start, then jjMoveStringLiteralDfa0_0
 * and its numbered successors match fixed literals letter by letter. When that path fails, or for
 * any other first character, jjMoveNfa_0 follows all live pattern states at once. Both record the
 * longest match in jjmatchedKind and jjmatchedPos, and getNextToken backs the stream up to that
 * end before jjFillToken builds the Token. curChar, these fields and the round stamps are shared
 * instance state, so an instance reads one stream at a time.
 */
package org.brarimex.filters3.extractor.css.parser;

import java.io.IOException;
import java.io.PrintStream;

public class ParserTokenManager implements ParserConstants {

	public PrintStream debugStream = System.out;

	public void setDebugStream(PrintStream ds) {
		debugStream = ds;
	}

	private final int jjStopStringLiteralDfa_0(final int pos, final long activeBits) {
		switch (pos) {
		case 0:
			if ((activeBits & 0xf00000L) != 0L) {
				return 39;
			}
			return -1;
		case 1:
			if ((activeBits & 0xf00000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 1;
				return 338;
			}
			return -1;
		case 2:
			if ((activeBits & 0xf00000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 2;
				return 338;
			}
			return -1;
		case 3:
			if ((activeBits & 0xf00000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 3;
				return 338;
			}
			return -1;
		case 4:
			if ((activeBits & 0xf00000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 4;
				return 338;
			}
			return -1;
		case 5:
			if ((activeBits & 0x700000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 5;
				return 338;
			}
			// A bit tested here without setting jjmatchedKind belongs to the keyword whose last
			// character sits exactly at this pos (bit 23 at 5, bit 22 at 6, bit 20 at 7).
			// jjStartNfaWithStates_0 has already recorded that keyword's kind, so only the
			// continuation state is returned.
			if ((activeBits & 0x800000L) != 0L) {
				return 338;
			}
			return -1;
		case 6:
			if ((activeBits & 0x400000L) != 0L) {
				return 338;
			}
			if ((activeBits & 0x300000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 6;
				return 338;
			}
			return -1;
		case 7:
			if ((activeBits & 0x100000L) != 0L) {
				return 338;
			}
			if ((activeBits & 0x200000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 7;
				return 338;
			}
			return -1;
		case 8:
			if ((activeBits & 0x200000L) != 0L) {
				jjmatchedKind = 24;
				jjmatchedPos = 8;
				return 338;
			}
			return -1;
		default:
			return -1;
		}
	}

	/**
	 * Feeds the character that broke the literal path, still held in curChar, to the NFA from the
	 * state chosen by jjStopStringLiteralDfa_0, counting positions from pos + 1. If that state is
	 * -1 no case matches, nothing is added, and pos + 2 comes back with the earlier match fields
	 * untouched.
	 */
	private final int jjStartNfa_0(final int pos, final long activeBits) {
		return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, activeBits), pos + 1);
	}

	/**
	 * Ends a literal whose last character is at pos and returns the count of characters read, e.g.
	 * '(' gives kind 25 at pos 0 and returns 1.
	 */
	private final int jjStopAtPos(final int pos, final int kind) {
		jjmatchedKind = kind;
		jjmatchedPos = pos;
		return pos + 1;
	}

	private final int jjStartNfaWithStates_0(final int pos, final int kind, final int state) {
		jjmatchedKind = kind;
		jjmatchedPos = pos;
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			return pos + 1;
		}
		return jjMoveNfa_0(state, pos + 1);
	}

	/**
	 * Dispatches on the first character of a token. Characters with a fixed one-character image
	 * end at once, so '(' never starts a longer token. '<', '@', '|' and '~' may begin longer
	 * literals and pass on a mask of the kinds still possible. Any other character goes to NFA
	 * state 4 at position 0.
	 */
	private final int jjMoveStringLiteralDfa0_0() {
		switch (curChar) {
		case 40:
			return jjStopAtPos(0, 25);
		case 41:
			return jjStopAtPos(0, 26);
		case 44:
			return jjStopAtPos(0, 35);
		case 58:
			return jjStopAtPos(0, 31);
		case 59:
			return jjStopAtPos(0, 32);
		case 60:
			// Bit 36 is the only candidate: '<' must be followed by '!', '-', '-' in the next
			// three steps to form kind 36.
			return jjMoveStringLiteralDfa1_0(0x1000000000L);
		case 64:
			// Bits 20 to 23 stand for four keywords that all start with '@' and differ from their
			// second letter on.
			return jjMoveStringLiteralDfa1_0(0xf00000L);
		case 91:
			return jjStopAtPos(0, 29);
		case 93:
			return jjStopAtPos(0, 30);
		case 123:
			return jjStopAtPos(0, 27);
		case 124:
			return jjMoveStringLiteralDfa1_0(0x400000000L);
		case 125:
			return jjStopAtPos(0, 28);
		case 126:
			return jjMoveStringLiteralDfa1_0(0x200000000L);
		default:
			return jjMoveNfa_0(4, 0);
		}
	}

	private final int jjMoveStringLiteralDfa1_0(final long active0) {
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(0, active0);
			return 1;
		}
		switch (curChar) {
		case 33:
			return jjMoveStringLiteralDfa2_0(active0, 0x1000000000L);
		case 61:
			// '=' completes '~=' (kind 33) or '|=' (kind 34), whichever bit was passed in; after
			// '<' or '@' it breaks out to the NFA instead.
			if ((active0 & 0x200000000L) != 0L) {
				return jjStopAtPos(1, 33);
			}
			if ((active0 & 0x400000000L) != 0L) {
				return jjStopAtPos(1, 34);
			}
			break;
		case 67:
		case 99:
			return jjMoveStringLiteralDfa2_0(active0, 0x100000L);
		case 70:
		case 102:
			return jjMoveStringLiteralDfa2_0(active0, 0x200000L);
		case 73:
		case 105:
			return jjMoveStringLiteralDfa2_0(active0, 0x400000L);
		case 77:
		case 109:
			return jjMoveStringLiteralDfa2_0(active0, 0x800000L);
		default:
			break;
		}
		// No literal continues with this character. For '@' the NFA resumes at state 39, so "@x"
		// becomes an '@' name of kind 24. For '<', '|' or '~' the stop routine yields -1, and
		// nothing longer matches.
		return jjStartNfa_0(0, active0);
	}

	/**
	 * Each later step keeps only literals that were alive and also continue with the character
	 * just read. If none remain, the previous character already ended every literal, so the NFA
	 * takes over one position earlier with the old mask. Example: "@!" arrives with old0 0xf00000
	 * and active0 0x1000000000. The intersection is zero, state 39 rejects '!', and the token ends
	 * as the single '@' with kind 38.
	 */
	private final int jjMoveStringLiteralDfa2_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(0, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			// The argument is one less than the position just attempted, because the stop routine
			// is given the index of the last character that was actually read.
			jjStopStringLiteralDfa_0(1, active0);
			return 2;
		}
		switch (curChar) {
		case 45:
			return jjMoveStringLiteralDfa3_0(active0, 0x1000000000L);
		case 69:
		case 101:
			return jjMoveStringLiteralDfa3_0(active0, 0x800000L);
		case 72:
		case 104:
			return jjMoveStringLiteralDfa3_0(active0, 0x100000L);
		case 77:
		case 109:
			return jjMoveStringLiteralDfa3_0(active0, 0x400000L);
		case 79:
		case 111:
			return jjMoveStringLiteralDfa3_0(active0, 0x200000L);
		default:
			break;
		}
		// Falling back with pos 1 makes a partial keyword such as "@cx" record kind 24 at pos 1
		// before the NFA accepts 'x' at pos 2.
		return jjStartNfa_0(1, active0);
	}

	private final int jjMoveStringLiteralDfa3_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(1, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(2, active0);
			return 3;
		}
		switch (curChar) {
		case 45:
			// The fourth character completes '<!--' only when bit 36 survived the '!' and the
			// first '-'; a '-' on any other path falls through to the NFA.
			if ((active0 & 0x1000000000L) != 0L) {
				return jjStopAtPos(3, 36);
			}
			break;
		case 65:
		case 97:
			return jjMoveStringLiteralDfa4_0(active0, 0x100000L);
		case 68:
		case 100:
			return jjMoveStringLiteralDfa4_0(active0, 0x800000L);
		case 78:
		case 110:
			return jjMoveStringLiteralDfa4_0(active0, 0x200000L);
		case 80:
		case 112:
			return jjMoveStringLiteralDfa4_0(active0, 0x400000L);
		default:
			break;
		}
		return jjStartNfa_0(2, active0);
	}

	private final int jjMoveStringLiteralDfa4_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(2, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(3, active0);
			return 4;
		}
		switch (curChar) {
		case 73:
		case 105:
			return jjMoveStringLiteralDfa5_0(active0, 0x800000L);
		case 79:
		case 111:
			return jjMoveStringLiteralDfa5_0(active0, 0x400000L);
		case 82:
		case 114:
			return jjMoveStringLiteralDfa5_0(active0, 0x100000L);
		case 84:
		case 116:
			return jjMoveStringLiteralDfa5_0(active0, 0x200000L);
		default:
			break;
		}
		return jjStartNfa_0(3, active0);
	}

	private final int jjMoveStringLiteralDfa5_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(3, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(4, active0);
			return 5;
		}
		switch (curChar) {
		case 45:
			// '-' is accepted here only inside "@font-face", so bit 21 is the only one passed on.
			return jjMoveStringLiteralDfa6_0(active0, 0x200000L);
		case 65:
		case 97:
			// 'a' at pos 5 completes "@media"; jjStartNfaWithStates_0 then looks one character
			// further for a longer name.
			if ((active0 & 0x800000L) != 0L) {
				return jjStartNfaWithStates_0(5, 23, 338);
			}
			break;
		case 82:
		case 114:
			return jjMoveStringLiteralDfa6_0(active0, 0x400000L);
		case 83:
		case 115:
			return jjMoveStringLiteralDfa6_0(active0, 0x100000L);
		default:
			break;
		}
		return jjStartNfa_0(4, active0);
	}

	private final int jjMoveStringLiteralDfa6_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(4, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(5, active0);
			return 6;
		}
		switch (curChar) {
		case 69:
		case 101:
			return jjMoveStringLiteralDfa7_0(active0, 0x100000L);
		case 70:
		case 102:
			return jjMoveStringLiteralDfa7_0(active0, 0x200000L);
		case 84:
		case 116:
			// 't' at pos 6 completes "@import".
			if ((active0 & 0x400000L) != 0L) {
				return jjStartNfaWithStates_0(6, 22, 338);
			}
			break;
		default:
			break;
		}
		return jjStartNfa_0(5, active0);
	}

	private final int jjMoveStringLiteralDfa7_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(5, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(6, active0);
			return 7;
		}
		switch (curChar) {
		case 65:
		case 97:
			return jjMoveStringLiteralDfa8_0(active0, 0x200000L);
		case 84:
		case 116:
			// 't' at pos 7 completes "@charset".
			if ((active0 & 0x100000L) != 0L) {
				return jjStartNfaWithStates_0(7, 20, 338);
			}
			break;
		default:
			break;
		}
		return jjStartNfa_0(6, active0);
	}

	private final int jjMoveStringLiteralDfa8_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(6, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(7, active0);
			return 8;
		}
		switch (curChar) {
		case 67:
		case 99:
			return jjMoveStringLiteralDfa9_0(active0, 0x200000L);
		default:
			break;
		}
		return jjStartNfa_0(7, active0);
	}

	private final int jjMoveStringLiteralDfa9_0(final long old0, long active0) {
		if (((active0 &= old0)) == 0L) {
			return jjStartNfa_0(7, old0);
		}
		try {
			curChar = input_stream.readChar();
		} catch (final IOException e) {
			jjStopStringLiteralDfa_0(8, active0);
			return 9;
		}
		switch (curChar) {
		case 69:
		case 101:
			// 'e' at pos 9 completes "@font-face", which at ten characters is the longest literal
			// handled here.
			if ((active0 & 0x200000L) != 0L) {
				return jjStartNfaWithStates_0(9, 21, 338);
			}
			break;
		default:
			break;
		}
		// Any other character leaves "@font-fac" as the longest prefix. Through
		// jjStopStringLiteralDfa_0(8, ...) that prefix becomes a kind-24 name before the NFA sees
		// the character.
		return jjStartNfa_0(8, active0);
	}

	// Adds a state to the next round unless it was already added in this round.
	private final void jjCheckNAdd(final int state) {
		// jjrounds stamps each state with the round it was last added in, so nothing needs
		// clearing between rounds, and a state reached from several predecessors is stored once
		// per round.
		if (jjrounds[state] != jjround) {
			jjstateSet[jjnewStateCnt++] = state;
			jjrounds[state] = jjround;
		}
	}

	/**
	 * Appends jjnextStates[start] through jjnextStates[end] inclusive without the stamp check; the
	 * do-while adds at least one entry, and (685, 686) adds two.
	 */
	private final void jjAddStates(int start, final int end) {
		do {
			jjstateSet[jjnewStateCnt++] = jjnextStates[start];
		} while (start++ != end);
	}

	private final void jjCheckNAddTwoStates(final int state1, final int state2) {
		jjCheckNAdd(state1);
		jjCheckNAdd(state2);
	}

	/**
	 * Same inclusive range as jjAddStates, but every entry goes through jjCheckNAdd: (0, 11)
	 * offers twelve states and skips any already added this round.
	 */
	private final void jjCheckNAddStates(int start, final int end) {
		do {
			jjCheckNAdd(jjnextStates[start]);
		} while (start++ != end);
	}

	private final void jjCheckNAddStates(final int start) {
		jjCheckNAdd(jjnextStates[start]);
		jjCheckNAdd(jjnextStates[start + 1]);
	}

	/**
	 * Flattened successor lists: each jjCheckNAddStates or jjAddStates call names a slice of this
	 * array by its first and last index, so one transition can enable many states. Slices overlap,
	 * so shifting any entry changes every transition whose range covers it.
	 */
	static final int[] jjnextStates = { 329, 330, 331, 53, 59, 332, 333, 334, 62, 335, 336, 337, 52, 61, 63, 23, 24, 25,
			13, 14, 15, 7, 8, 10, 13, 20, 21, 14, 15, 23, 30, 31, 24, 25, 33, 34, 36, 37, 40, 41, 43, 44, 46, 44, 40,
			41, 52, 53, 59, 54, 55, 57, 58, 60, 58, 54, 55, 65, 66, 68, 69, 70, 71, 73, 70, 71, 74, 75, 73, 77, 69, 65,
			66, 78, 75, 70, 71, 73, 85, 86, 95, 105, 89, 115, 116, 118, 85, 86, 88, 90, 92, 89, 90, 92, 89, 85, 86, 93,
			94, 88, 90, 92, 89, 96, 97, 98, 88, 90, 92, 89, 96, 103, 104, 97, 98, 106, 107, 108, 106, 113, 114, 107,
			108, 85, 86, 95, 105, 88, 90, 92, 89, 115, 116, 85, 86, 95, 105, 88, 89, 115, 116, 85, 86, 95, 105, 88, 90,
			92, 89, 118, 123, 156, 158, 124, 125, 123, 124, 125, 125, 126, 127, 153, 155, 128, 127, 153, 155, 128, 129,
			150, 152, 130, 131, 129, 130, 131, 131, 132, 133, 147, 149, 134, 133, 147, 149, 134, 135, 144, 146, 136,
			137, 135, 136, 137, 137, 138, 139, 141, 143, 140, 139, 141, 143, 140, 141, 143, 140, 144, 146, 136, 137,
			147, 149, 134, 150, 152, 130, 131, 153, 155, 128, 156, 158, 124, 125, 162, 322, 324, 163, 164, 318, 319,
			162, 163, 164, 318, 319, 164, 318, 319, 166, 294, 304, 167, 291, 293, 168, 170, 171, 284, 314, 167, 291,
			293, 168, 170, 171, 284, 285, 167, 168, 170, 171, 284, 285, 169, 288, 290, 170, 171, 284, 285, 169, 170,
			171, 284, 285, 171, 284, 285, 173, 260, 270, 174, 257, 259, 175, 177, 178, 250, 280, 174, 257, 259, 175,
			177, 178, 250, 251, 174, 175, 177, 178, 250, 251, 176, 254, 256, 177, 178, 250, 251, 176, 177, 178, 250,
			251, 178, 250, 251, 180, 226, 236, 181, 223, 225, 182, 184, 185, 216, 246, 181, 223, 225, 182, 184, 185,
			216, 217, 181, 182, 184, 185, 216, 217, 183, 220, 222, 184, 185, 216, 217, 183, 184, 185, 216, 217, 185,
			216, 217, 186, 187, 193, 203, 188, 190, 192, 189, 188, 190, 192, 189, 190, 192, 189, 194, 195, 196, 194,
			201, 202, 195, 196, 204, 205, 206, 204, 211, 212, 205, 206, 218, 219, 185, 187, 193, 203, 188, 190, 192,
			189, 218, 187, 193, 203, 188, 190, 192, 189, 220, 222, 184, 185, 216, 217, 223, 225, 182, 184, 185, 216,
			217, 227, 228, 229, 227, 234, 235, 228, 229, 237, 238, 239, 237, 244, 245, 238, 239, 180, 226, 236, 181,
			223, 225, 182, 184, 218, 219, 185, 187, 193, 203, 216, 188, 190, 192, 189, 246, 252, 178, 180, 226, 236,
			181, 223, 225, 182, 184, 185, 216, 253, 180, 226, 236, 181, 223, 225, 182, 184, 218, 219, 185, 187, 193,
			203, 216, 188, 190, 192, 189, 253, 254, 256, 177, 178, 250, 251, 257, 259, 175, 177, 178, 250, 251, 261,
			262, 263, 261, 268, 269, 262, 263, 271, 272, 273, 271, 278, 279, 272, 273, 173, 260, 270, 174, 257, 259,
			175, 177, 252, 178, 180, 226, 236, 250, 181, 223, 225, 182, 184, 185, 216, 253, 280, 286, 171, 173, 260,
			270, 174, 257, 259, 175, 177, 178, 250, 287, 173, 260, 270, 174, 257, 259, 175, 177, 252, 178, 180, 226,
			236, 250, 181, 223, 225, 182, 184, 185, 216, 253, 287, 288, 290, 170, 171, 284, 285, 291, 293, 168, 170,
			171, 284, 285, 295, 296, 297, 295, 302, 303, 296, 297, 305, 306, 307, 305, 312, 313, 306, 307, 166, 294,
			304, 167, 291, 293, 168, 170, 286, 171, 173, 260, 270, 284, 174, 257, 259, 175, 177, 178, 250, 287, 314,
			320, 164, 166, 294, 304, 167, 291, 293, 168, 170, 171, 284, 321, 166, 294, 304, 167, 291, 293, 168, 170,
			286, 171, 173, 260, 270, 284, 174, 257, 259, 175, 177, 178, 250, 287, 321, 322, 324, 163, 164, 318, 319,
			329, 53, 59, 65, 66, 70, 71, 73, 67, 77, 72, 78, 39, 45, 160, 327, 80, 120, 16, 18, 19, 20, 26, 28, 29, 30,
			81, 82, 99, 101, 102, 103, 109, 111, 112, 113, 197, 199, 200, 201, 207, 209, 210, 211, 230, 232, 233, 234,
			240, 242, 243, 244, 264, 266, 267, 268, 274, 276, 277, 278, 298, 300, 301, 302, 308, 310, 311, 312, };

	/**
	 * Bit vectors for characters of 256 and above. Each holds four 64-bit words covering 256
	 * values, and jjMoveNfa_0 indexes them by word and bit computed from either the high byte or
	 * the low byte of the character.
	 */
	static final long[] jjbitVec0 = { 0x0L, 0x0L, 0x0L, 0x8000000000000000L };
	static final long[] jjbitVec1 = { 0x0L, 0x0L, 0x0L, 0x4000000000000000L };
	static final long[] jjbitVec2 = { 0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL };

	// Checks characters of the 0xFE and 0xFF high bytes against the bit vectors.
	private static final boolean jjCanMove_0(final int hiByte, final int i1, final int i2, final long l1, final long l2) {
		// Only i2 and l2, the word and bit of the low byte, are tested here; the high byte picks
		// the vector. Each of these two vectors has a single bit set, so one code point per listed
		// high byte passes.
		switch (hiByte) {
		case 254:
			return ((jjbitVec0[i2] & l2) != 0L);
		case 255:
			return ((jjbitVec1[i2] & l2) != 0L);
		default:
			return false;
		}
	}

	// Accepts non-ASCII characters: Latin-1 upper half, or any other high byte except 0.
	private static final boolean jjCanMove_1(final int hiByte, final int i1, final int i2, final long l1, final long l2) {
		switch (hiByte) {
		case 0:
			return ((jjbitVec4[i2] & l2) != 0L);
		default:
			// Here the word and bit come from the high byte (i1, l1), so a whole block of 256 code
			// points is accepted or rejected together and the low byte plays no part.
			if ((jjbitVec2[i1] & l1) != 0L) {
				return true;
			}
			return false;
		}
	}

	static final long[] jjbitVec4 = { 0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL };
	/**
	 * Indexed by token kind. A non-null entry is the fixed image jjFillToken uses instead of
	 * stream text, which covers kinds 25 to 36. Kinds with null take their text from the stream.
	 * Entry 0 is the empty image of the end-of-input token built by getNextToken.
	 */
	public static final String[] jjstrLiteralImages = { "", null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, "\50", "\51", "\173", "\175", "\133", "\135",
			"\72", "\73", "\176\75", "\174\75", "\54", "\74\41\55\55", null, null, };
	/**
	 * A single lexical state; SwitchTo rejects every other number.
	 */
	public static final String[] lexStateNames = { "DEFAULT", };
	protected SimpleCharStream input_stream;
	/**
	 * Round stamp for each NFA state number, read and written only by jjCheckNAdd.
	 */
	private final int[] jjrounds = new int[338];
	/**
	 * Two halves of 338 slots: one holds the states processed in this round, the other collects
	 * states for the next, and jjMoveNfa_0 swaps their roles after every character.
	 */
	private final int[] jjstateSet = new int[676];
	/**
	 * Last character read. Every matching step reads into it and the next step tests it, so the
	 * character that stops the literal DFA is still here when the NFA starts.
	 */
	protected char curChar;

	/**
	 * jjrounds starts as zeros and jjround as 0, so the first round number, 1, already differs
	 * from every stamp, and ReInitRounds is not needed yet.
	 */
	public ParserTokenManager(final SimpleCharStream stream) {
		input_stream = stream;
	}

	/**
	 * Throws TokenMgrError for any lexState other than 0.
	 */
	public ParserTokenManager(final SimpleCharStream stream, final int lexState) {
		this(stream);
		SwitchTo(lexState);
	}

	/**
	 * Restarts on a new stream. The match position, the state-set fill index and the round stamps
	 * are all reset, so no state left from the old stream can look already added.
	 */
	public void ReInit(final SimpleCharStream stream) {
		jjmatchedPos = jjnewStateCnt = 0;
		curLexState = defaultLexState;
		input_stream = stream;
		ReInitRounds();
	}

	/**
	 * Stamps are set to Integer.MIN_VALUE and the round to one above it, so the current round
	 * differs from every stamp. jjMoveNfa_0 calls this when the round counter reaches
	 * Integer.MAX_VALUE, before it could wrap around onto old stamps.
	 */
	private final void ReInitRounds() {
		int i;
		jjround = 0x80000001;
		for (i = 338; i-- > 0;) {
			jjrounds[i] = 0x80000000;
		}
	}

	public void ReInit(final SimpleCharStream stream, final int lexState) {
		ReInit(stream);
		SwitchTo(lexState);
	}

	public void SwitchTo(final int lexState) {
		if (lexState >= 1 || lexState < 0) {
			throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
		} else {
			curLexState = lexState;
		}
	}

	/**
	 * Builds the token for jjmatchedKind. The image comes from jjstrLiteralImages when it is
	 * fixed, otherwise from the stream text between BeginToken and the current position. That text
	 * is right only because getNextToken has already backed up to the match end, and the line and
	 * column values depend on the same backup.
	 */
	protected Token jjFillToken() {
		final Token t = Token.newToken(jjmatchedKind);
		t.kind = jjmatchedKind;
		final String im = jjstrLiteralImages[jjmatchedKind];
		t.image = (im == null) ? input_stream.GetImage() : im;
		t.beginLine = input_stream.getBeginLine();
		t.beginColumn = input_stream.getBeginColumn();
		t.endLine = input_stream.getEndLine();
		t.endColumn = input_stream.getEndColumn();
		return t;
	}

	/**
	 * Stays 0, since SwitchTo accepts no other value.
	 */
	int curLexState = 0;
	int defaultLexState = 0;
	/**
	 * Next free slot in the half of jjstateSet being filled for the coming round.
	 */
	int jjnewStateCnt;
	/**
	 * Current round number, compared with the stamps in jjrounds.
	 */
	int jjround;
	/**
	 * Index within the token, from 0, of the last character of the best match so far.
	 */
	int jjmatchedPos;
	/**
	 * Kind of the best match so far; 0x7fffffff means none yet.
	 */
	int jjmatchedKind;

	/**
	 * Returns one token per call. End of input before any character gives kind 0 with the image
	 * "". Otherwise the literal DFA and the NFA run as far as they can, the stream is backed up to
	 * the longest match, and the token is built from it.
	 */
	public Token getNextToken() {
		Token specialToken = null;
		Token matchedToken;
		int curPos = 0;

		try {
			curChar = input_stream.BeginToken();
		} catch (final IOException e) {
			// Kind 0 marks end of input; jjFillToken gives it the empty image from
			// jjstrLiteralImages[0].
			jjmatchedKind = 0;
			matchedToken = jjFillToken();
			return matchedToken;
		}

		// Reset for each token so a match from the previous call cannot carry over into this one.
		jjmatchedKind = 0x7fffffff;
		jjmatchedPos = 0;
		// curPos is the number of characters read, which can be larger than the match length.
		curPos = jjMoveStringLiteralDfa0_0();
		// No rule matched, so the first character alone becomes kind 38. jjmatchedPos is only ever
		// set together with a kind, and every kind set in this class is below 38, so this test
		// fires exactly when nothing matched.
		if (jjmatchedPos == 0 && jjmatchedKind > 38) {
			jjmatchedKind = 38;
		}
		if (jjmatchedKind != 0x7fffffff) {
			// Unreads the characters past the match. Example: "<!x" reads three characters without
			// completing a literal. Kind 38 is set at pos 0 and curPos is 3, so backup(2) returns
			// "!x" to the stream and the token is just "<".
			if (jjmatchedPos + 1 < curPos) {
				input_stream.backup(curPos - jjmatchedPos - 1);
			}
			matchedToken = jjFillToken();
			return matchedToken;
		}

		int error_line = input_stream.getEndLine();
		int error_column = input_stream.getEndColumn();
		String error_after = null;
		boolean EOFSeen = false;
		try {
			input_stream.readChar();
			input_stream.backup(1);
		} catch (final IOException e1) {
			EOFSeen = true;
			error_after = curPos <= 1 ? "" : input_stream.GetImage();
			if (curChar == '\n' || curChar == '\r') {
				error_line++;
				error_column = 0;
			} else {
				error_column++;
			}
		}
		if (!EOFSeen) {
			input_stream.backup(1);
			error_after = curPos <= 1 ? "" : input_stream.GetImage();
		}
		throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, 0);
	}

	// Runs the NFA from startState and returns the position after the longest match.
	private final int jjMoveNfa_0(final int startState, int curPos) {
		// The return value is the count of characters read, which may run past the last accepting
		// position. The match end is left in jjmatchedPos for getNextToken to back up to. Work
		// begins with the current curChar, not a fresh read.
		int startsAt = 0;
		// New states go to the upper half first, from slot 338; the start state alone fills slot 0
		// of the lower half, which i and startsAt bracket.
		jjnewStateCnt = 338;
		int i = 1;
		jjstateSet[0] = startState;
		// Best kind for this round. Accepting states only ever lower it, so when several patterns
		// accept the same length the smallest kind number wins.
		int kind = 0x7fffffff;
		for (;;) {
			// Each character gets a fresh round number, which makes every earlier stamp stale; the
			// stamps are reset before the counter can wrap onto one of them.
			if (++jjround == 0x7fffffff) {
				ReInitRounds();
			}
			// Characters split three ways because a long holds 64 bits. Codes below 64 test bit
			// curChar of each mask directly, codes 64 to 127 test bit curChar - 64, and higher
			// codes go through jjCanMove_0 and jjCanMove_1.
			if (curChar < 64) {
				// Example: '7' is code 55, so l is 1L << 55, a bit inside 0x3ff000000000000L,
				// whose bits 48 to 57 are the codes of '0' to '9'.
				final long l = 1L << curChar;
				do {
					// States are popped from the end of the current half down to startsAt, and
					// each one that accepts curChar adds its successors to the other half.
					switch (jjstateSet[--i]) {
					// State 0 repeats over the characters in mask 0x104001200L, forming a kind-1
					// run.
					case 0:
						if ((0x104001200L & l) == 0L) {
							break;
						}
						if (kind > 1) {
							kind = 1;
						}
						jjCheckNAdd(0);
						break;
					// 0x2400L holds bits 10 and 13, line feed and carriage return, so states 1 to
					// 3 make a kind-2 run of line breaks.
					case 1:
						if ((0x2400L & l) == 0L) {
							break;
						}
						if (kind > 2) {
							kind = 2;
						}
						jjCheckNAddTwoStates(1, 3);
						break;
					case 2:
						if (curChar != 10) {
							break;
						}
						if (kind > 2) {
							kind = 2;
						}
						jjCheckNAddTwoStates(1, 3);
						break;
					case 3:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 2;
						}
						break;
					// State 4 is the start for every token not begun by a literal. A digit opens
					// all number forms (slice 0 to 11) with kind 7 already accepted, and '.' opens
					// the forms that start with a fraction (slice 12 to 14). '-' waits for a
					// second '-' on the way to '-->', '#' starts a kind-15 name, quotes start
					// strings, and '/' waits for '*'.
					case 4:
						if ((0x3ff000000000000L & l) != 0L) {
							if (kind > 7) {
								kind = 7;
							}
							jjCheckNAddStates(0, 11);
						} else if ((0x104001200L & l) != 0L) {
							if (kind > 1) {
								kind = 1;
							}
							jjCheckNAdd(0);
						} else if ((0x2400L & l) != 0L) {
							if (kind > 2) {
								kind = 2;
							}
							jjCheckNAddTwoStates(1, 3);
						} else if (curChar == 46) {
							jjCheckNAddStates(12, 14);
						} else if (curChar == 45) {
							jjstateSet[jjnewStateCnt++] = 47;
						} else if (curChar == 35) {
							if (kind > 15) {
								kind = 15;
							}
							jjCheckNAddTwoStates(33, 34);
						} else if (curChar == 39) {
							jjCheckNAddStates(15, 17);
						} else if (curChar == 34) {
							jjCheckNAddStates(18, 20);
						} else if (curChar == 47) {
							jjstateSet[jjnewStateCnt++] = 5;
						}
						// Not part of the else chain: a carriage return also arms state 2, so a
						// line feed right after it stays in the kind-2 run.
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 2;
						}
						break;
					case 5:
						if (curChar == 42) {
							jjCheckNAddTwoStates(6, 7);
						}
						break;
					case 6:
						// ~0x40000000000L excludes bit 42, '*', so a star moves the match on to
						// state 7 instead.
						if ((~0x40000000000L & l) != 0L) {
							jjCheckNAddTwoStates(6, 7);
						}
						break;
					case 7:
						if (curChar == 42) {
							// After a '*', slice 21 to 23 offers another '*' (state 7), a body
							// character (8) or the closing '/' (10).
							jjCheckNAddStates(21, 23);
						}
						break;
					case 8:
						// 0xffff7bffffffffffL clears bits 42 and 47, leaving '*' and '/' to states
						// 7 and 10.
						if ((0xffff7bffffffffffL & l) != 0L) {
							jjCheckNAddTwoStates(9, 7);
						}
						break;
					case 9:
						if ((~0x40000000000L & l) != 0L) {
							jjCheckNAddTwoStates(9, 7);
						}
						break;
					case 10:
						if (curChar == 47 && kind > 4) {
							kind = 4;
						}
						break;
					case 11:
						if (curChar == 47) {
							jjstateSet[jjnewStateCnt++] = 5;
						}
						break;
					// States 12 to 21 match a double-quoted string that ends in kind 8, and states
					// 22 to 31 are the single-quoted twin.
					case 12:
						if (curChar == 34) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 13:
						// ~0x4fffffdffL keeps tab and codes 32 to 63 except '"' (bit 34). A raw
						// line feed or carriage return therefore cannot sit inside a string, and a
						// string broken by one never reaches kind 8.
						if ((~0x4fffffdffL & l) != 0L) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 14:
						if (curChar == 34 && kind > 8) {
							kind = 8;
						}
						break;
					case 16:
						// After a backslash, 0x3400L (line feed, form feed, carriage return) lets
						// the string continue on the next line; states 17 and 18 take a carriage
						// return plus line feed pair.
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 17:
						if (curChar == 10) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 18:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 17;
						}
						break;
					case 19:
						// ~0xffffffffL keeps codes 32 to 63, so a backslash before any printable
						// character escapes it.
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 20:
						// A hex escape: state 20 re-adds itself through slice 24 to 28, so the
						// number of hex digits is not limited here, and state 21 takes one
						// whitespace character after them.
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(24, 28);
						}
						break;
					case 21:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 22:
						if (curChar == 39) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 23:
						// ~0x80fffffdffL differs from the double-quoted mask only in bit 39, '\'',
						// the closing quote of this form.
						if ((~0x80fffffdffL & l) != 0L) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 24:
						if (curChar == 39 && kind > 8) {
							kind = 8;
						}
						break;
					case 26:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 27:
						if (curChar == 10) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 28:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 27;
						}
						break;
					case 29:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 30:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(29, 33);
						}
						break;
					case 31:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 32:
						if (curChar != 35) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddTwoStates(33, 34);
						// A '#' name. State 33 repeats over '-' and digits here (mask
						// 0x3ff200000000000L), and over letters, '_' and non-ASCII characters in
						// the other branches. State 34 starts backslash escapes handled by 35 and
						// 36. Kind 15 holds after every accepted character, so "#" alone already
						// matches.
						break;
					case 33:
						if ((0x3ff200000000000L & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddTwoStates(33, 34);
						break;
					case 35:
						if ((~0xffffffffL & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddTwoStates(33, 34);
						break;
					case 36:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddStates(34, 37);
						break;
					case 37:
						if ((0x100003600L & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddTwoStates(33, 34);
						break;
					// States 39 to 46 and 338 continue an '@' name as kind 24. Digits and '-'
					// appear only for 40 and 338, so right after '@' the next character must be a
					// letter, '_', non-ASCII or a backslash. "@1" therefore ends as '@' of kind
					// 38.
					case 40:
					case 338:
						if ((0x3ff200000000000L & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddTwoStates(40, 41);
						break;
					case 42:
						if ((~0xffffffffL & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddTwoStates(40, 41);
						break;
					case 43:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddStates(38, 41);
						break;
					case 44:
						if ((0x100003600L & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddTwoStates(40, 41);
						break;
					case 46:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddStates(42, 45);
						break;
					// '-' then '-' (states 47 and 48), any run of mask 0x104001200L characters,
					// then '>' gives kind 37; bit 32 is in that mask, so "-- >" is one token.
					case 47:
						if (curChar == 45) {
							jjCheckNAddTwoStates(48, 49);
						}
						break;
					case 48:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddTwoStates(48, 49);
						}
						break;
					case 49:
						if (curChar == 62 && kind > 37) {
							kind = 37;
						}
						break;
					case 50:
						if (curChar == 45) {
							jjstateSet[jjnewStateCnt++] = 47;
						}
						break;
					// A number that starts with '.' needs a digit here before it becomes kind 7
					// (state 63), a percentage (61, 62) or a dimension (52, 53, 59).
					case 51:
						if (curChar == 46) {
							jjCheckNAddStates(12, 14);
						}
						break;
					case 52:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(46, 48);
						}
						break;
					// States 53 to 60 hold the unit after a number, kind 5. For "1px", kind 7 is
					// set after '1', then kind 5 at 'p' and at 'x', so the whole text is one
					// kind-5 token.
					case 54:
						if ((0x3ff200000000000L & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddTwoStates(54, 55);
						break;
					case 56:
						if ((~0xffffffffL & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddTwoStates(54, 55);
						break;
					case 57:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddStates(49, 52);
						break;
					case 58:
						if ((0x100003600L & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddTwoStates(54, 55);
						break;
					case 60:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddStates(53, 56);
						break;
					// Digits followed by '%' give kind 6, as in "12%".
					case 61:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(61, 62);
						}
						break;
					case 62:
						if (curChar == 37 && kind > 6) {
							kind = 6;
						}
						break;
					// A plain number, kind 7. A trailing '.' with no digit after it sets no kind,
					// so "1." ends as "1" and the '.' is read again for the next token.
					case 63:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 7) {
							kind = 7;
						}
						jjCheckNAdd(63);
						break;
					// States 64 to 78 are identifiers, kind 9, with the same escape scheme as
					// strings and names. States 70 to 75 track the same name in case '(' follows,
					// which gives kind 16 at state 73, so "foo(" is one token including the
					// parenthesis.
					case 65:
						if ((0x3ff200000000000L & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddTwoStates(65, 66);
						break;
					case 67:
						if ((~0xffffffffL & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddTwoStates(65, 66);
						break;
					case 68:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddStates(57, 60);
						break;
					case 69:
						if ((0x100003600L & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddTwoStates(65, 66);
						break;
					case 70:
						if ((0x3ff200000000000L & l) != 0L) {
							jjCheckNAddStates(61, 63);
						}
						break;
					case 72:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(61, 63);
						}
						break;
					case 73:
						if (curChar == 40 && kind > 16) {
							kind = 16;
						}
						break;
					case 74:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(64, 68);
						}
						break;
					case 75:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(61, 63);
						}
						break;
					case 77:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddStates(69, 72);
						break;
					case 78:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(73, 77);
						}
						break;
					case 80:
						if (curChar == 43) {
							jjCheckNAdd(81);
						}
						break;
					case 81:
						// After 'u' or 'U' and '+', hex digits or '?' (0x83ff000000000000L is the
						// digits plus bit 63, '?') give a kind-14 range. It may be followed by '-'
						// and more hex digits (states 82, 83), with no digit count enforced.
						if ((0x83ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 14) {
							kind = 14;
						}
						jjCheckNAddTwoStates(81, 82);
						break;
					case 82:
						if (curChar == 45) {
							jjCheckNAdd(83);
						}
						break;
					case 83:
						if ((0x83ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 14) {
							kind = 14;
						}
						jjCheckNAdd(83);
						break;
					// url( body: state 84 takes the '(' after the letters u, r, l (states 120 and
					// 119). Slice 78 to 85 then allows leading whitespace or line breaks, an
					// unquoted address or a quoted one, and ')' at state 89 gives kind 17.
					case 84:
						if (curChar == 40) {
							jjCheckNAddStates(78, 85);
						}
						break;
					case 85:
						// ~0x385ffffffffL removes control codes, space, '"', '\'', '(' and ')'
						// from an unquoted address; those characters need a backslash escape
						// there.
						if ((~0x385ffffffffL & l) != 0L) {
							jjCheckNAddStates(86, 91);
						}
						break;
					case 87:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(86, 91);
						}
						break;
					// Whitespace between the address and ')' is allowed. Anything else rejects the
					// url( form, and the longest earlier match is used instead, such as kind 16
					// for "url(".
					case 88:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddTwoStates(88, 89);
						}
						break;
					case 89:
						if (curChar == 41 && kind > 17) {
							kind = 17;
						}
						break;
					case 90:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(92, 94);
						}
						break;
					case 91:
						if (curChar == 10) {
							jjCheckNAddStates(92, 94);
						}
						break;
					case 92:
						if (curChar == 13) {
							jjCheckNAdd(91);
						}
						break;
					case 93:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(95, 102);
						}
						break;
					case 94:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(86, 91);
						}
						break;
					case 95:
						// A quoted address reuses the string scheme with its own states (95 to
						// 114). Its closing quote leads only to whitespace, line breaks or ')'
						// (slice 106 to 109).
						if (curChar == 39) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 96:
						if ((~0x80fffffdffL & l) != 0L) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 97:
						if (curChar == 39) {
							jjCheckNAddStates(106, 109);
						}
						break;
					case 99:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 100:
						if (curChar == 10) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 101:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 100;
						}
						break;
					case 102:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 103:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(110, 114);
						}
						break;
					case 104:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 105:
						if (curChar == 34) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 106:
						if ((~0x4fffffdffL & l) != 0L) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 107:
						if (curChar == 34) {
							jjCheckNAddStates(106, 109);
						}
						break;
					case 109:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 110:
						if (curChar == 10) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 111:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 110;
						}
						break;
					case 112:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 113:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(118, 122);
						}
						break;
					case 114:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 115:
						// States 115 to 118 let the url( body start with line breaks or whitespace
						// before the address or quote.
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(123, 132);
						}
						break;
					case 116:
						if (curChar == 13) {
							jjCheckNAddTwoStates(117, 91);
						}
						break;
					case 117:
						if (curChar == 10) {
							jjCheckNAddStates(133, 140);
						}
						break;
					case 118:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(141, 149);
						}
						break;
					// rgb( body: 'r', 'g', 'b' (start state, then 160 and 159) lead to '(' at 122.
					// Each of the three components is an optional '-', digits and an optional '%'.
					// Commas separate them, with whitespace or line breaks allowed around, and ')'
					// at state 140 gives kind 18, as in "rgb(0, 50%, 100%)". No fraction is
					// accepted here.
					case 122:
						if (curChar == 40) {
							jjCheckNAddStates(150, 154);
						}
						break;
					case 123:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(155, 157);
						}
						break;
					case 124:
						if (curChar == 45) {
							jjCheckNAdd(125);
						}
						break;
					case 125:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(158, 163);
						}
						break;
					case 126:
						if (curChar == 37) {
							jjCheckNAddStates(164, 167);
						}
						break;
					case 127:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddTwoStates(127, 128);
						}
						break;
					case 128:
						if (curChar == 44) {
							jjCheckNAddStates(168, 172);
						}
						break;
					case 129:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(173, 175);
						}
						break;
					case 130:
						if (curChar == 45) {
							jjCheckNAdd(131);
						}
						break;
					case 131:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(176, 181);
						}
						break;
					case 132:
						if (curChar == 37) {
							jjCheckNAddStates(182, 185);
						}
						break;
					case 133:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddTwoStates(133, 134);
						}
						break;
					case 134:
						if (curChar == 44) {
							jjCheckNAddStates(186, 190);
						}
						break;
					case 135:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(191, 193);
						}
						break;
					case 136:
						if (curChar == 45) {
							jjCheckNAdd(137);
						}
						break;
					case 137:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(194, 199);
						}
						break;
					case 138:
						if (curChar == 37) {
							jjCheckNAddStates(200, 203);
						}
						break;
					case 139:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddTwoStates(139, 140);
						}
						break;
					case 140:
						if (curChar == 41 && kind > 18) {
							kind = 18;
						}
						break;
					case 141:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(204, 206);
						}
						break;
					case 142:
						if (curChar == 10) {
							jjCheckNAddStates(204, 206);
						}
						break;
					case 143:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 142;
						}
						break;
					case 144:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(207, 210);
						}
						break;
					case 145:
						if (curChar == 10) {
							jjCheckNAddStates(207, 210);
						}
						break;
					case 146:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 145;
						}
						break;
					case 147:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(211, 213);
						}
						break;
					case 148:
						if (curChar == 10) {
							jjCheckNAddStates(211, 213);
						}
						break;
					case 149:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 148;
						}
						break;
					case 150:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(214, 217);
						}
						break;
					case 151:
						if (curChar == 10) {
							jjCheckNAddStates(214, 217);
						}
						break;
					case 152:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 151;
						}
						break;
					case 153:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(218, 220);
						}
						break;
					case 154:
						if (curChar == 10) {
							jjCheckNAddStates(218, 220);
						}
						break;
					case 155:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 154;
						}
						break;
					case 156:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(221, 224);
						}
						break;
					case 157:
						if (curChar == 10) {
							jjCheckNAddStates(221, 224);
						}
						break;
					case 158:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 157;
						}
						break;
					// rect( body, reached after 'r', 'e', 'c', 't' via states 327, 326 and 325. It
					// takes four comma-separated components built from signed numbers with '.',
					// digits and '%' (e.g. states 163 to 166), the letters of auto, or quoted
					// strings, and ')' at state 189 gives kind 19. Each component has its own copy
					// of these states, which is why the auto spelling recurs at 213-216, 247-250,
					// 281-284 and 315-318.
					case 161:
						if (curChar == 40) {
							jjCheckNAddStates(225, 231);
						}
						break;
					case 162:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(232, 236);
						}
						break;
					case 163:
						if (curChar == 45) {
							jjCheckNAddStates(237, 239);
						}
						break;
					case 164:
						if (curChar == 46) {
							jjstateSet[jjnewStateCnt++] = 165;
						}
						break;
					case 165:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(240, 250);
						}
						break;
					case 166:
						if (curChar == 37) {
							jjCheckNAddStates(251, 258);
						}
						break;
					case 167:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(259, 264);
						}
						break;
					case 168:
						if (curChar == 44) {
							jjCheckNAddStates(265, 271);
						}
						break;
					case 169:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(272, 276);
						}
						break;
					case 170:
						if (curChar == 45) {
							jjCheckNAddStates(277, 279);
						}
						break;
					case 171:
						if (curChar == 46) {
							jjstateSet[jjnewStateCnt++] = 172;
						}
						break;
					case 172:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(280, 290);
						}
						break;
					case 173:
						if (curChar == 37) {
							jjCheckNAddStates(291, 298);
						}
						break;
					case 174:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(299, 304);
						}
						break;
					case 175:
						if (curChar == 44) {
							jjCheckNAddStates(305, 311);
						}
						break;
					case 176:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(312, 316);
						}
						break;
					case 177:
						if (curChar == 45) {
							jjCheckNAddStates(317, 319);
						}
						break;
					case 178:
						if (curChar == 46) {
							jjstateSet[jjnewStateCnt++] = 179;
						}
						break;
					case 179:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(320, 330);
						}
						break;
					case 180:
						if (curChar == 37) {
							jjCheckNAddStates(331, 338);
						}
						break;
					case 181:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(339, 344);
						}
						break;
					case 182:
						if (curChar == 44) {
							jjCheckNAddStates(345, 351);
						}
						break;
					case 183:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddStates(352, 356);
						}
						break;
					case 184:
						if (curChar == 45) {
							jjCheckNAddStates(357, 359);
						}
						break;
					case 185:
						if (curChar == 46) {
							jjCheckNAdd(186);
						}
						break;
					case 186:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(360, 367);
						}
						break;
					case 187:
						if (curChar == 37) {
							jjCheckNAddStates(368, 371);
						}
						break;
					case 188:
						if ((0x104001200L & l) != 0L) {
							jjCheckNAddTwoStates(188, 189);
						}
						break;
					case 189:
						if (curChar == 41 && kind > 19) {
							kind = 19;
						}
						break;
					case 190:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(372, 374);
						}
						break;
					case 191:
						if (curChar == 10) {
							jjCheckNAddStates(372, 374);
						}
						break;
					case 192:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 191;
						}
						break;
					case 193:
						if (curChar == 39) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 194:
						if ((~0x80fffffdffL & l) != 0L) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 195:
						if (curChar == 39) {
							jjCheckNAddStates(368, 371);
						}
						break;
					case 197:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 198:
						if (curChar == 10) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 199:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 198;
						}
						break;
					case 200:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 201:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(378, 382);
						}
						break;
					case 202:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 203:
						if (curChar == 34) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 204:
						if ((~0x4fffffdffL & l) != 0L) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 205:
						if (curChar == 34) {
							jjCheckNAddStates(368, 371);
						}
						break;
					case 207:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 208:
						if (curChar == 10) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 209:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 208;
						}
						break;
					case 210:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 211:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(386, 390);
						}
						break;
					case 212:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 217:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(391, 400);
						}
						break;
					case 218:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(401, 408);
						}
						break;
					case 219:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(219, 185);
						}
						break;
					case 220:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(409, 414);
						}
						break;
					case 221:
						if (curChar == 10) {
							jjCheckNAddStates(409, 414);
						}
						break;
					case 222:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 221;
						}
						break;
					case 223:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(415, 421);
						}
						break;
					case 224:
						if (curChar == 10) {
							jjCheckNAddStates(415, 421);
						}
						break;
					case 225:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 224;
						}
						break;
					case 226:
						if (curChar == 39) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 227:
						if ((~0x80fffffdffL & l) != 0L) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 228:
						if (curChar == 39) {
							jjCheckNAddStates(331, 338);
						}
						break;
					case 230:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 231:
						if (curChar == 10) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 232:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 231;
						}
						break;
					case 233:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 234:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(425, 429);
						}
						break;
					case 235:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 236:
						if (curChar == 34) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 237:
						if ((~0x4fffffdffL & l) != 0L) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 238:
						if (curChar == 34) {
							jjCheckNAddStates(331, 338);
						}
						break;
					case 240:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 241:
						if (curChar == 10) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 242:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 241;
						}
						break;
					case 243:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 244:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(433, 437);
						}
						break;
					case 245:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 246:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(438, 457);
						}
						break;
					case 251:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(458, 470);
						}
						break;
					case 252:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(252, 178);
						}
						break;
					case 253:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(471, 490);
						}
						break;
					case 254:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(491, 496);
						}
						break;
					case 255:
						if (curChar == 10) {
							jjCheckNAddStates(491, 496);
						}
						break;
					case 256:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 255;
						}
						break;
					case 257:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(497, 503);
						}
						break;
					case 258:
						if (curChar == 10) {
							jjCheckNAddStates(497, 503);
						}
						break;
					case 259:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 258;
						}
						break;
					case 260:
						if (curChar == 39) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 261:
						if ((~0x80fffffdffL & l) != 0L) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 262:
						if (curChar == 39) {
							jjCheckNAddStates(291, 298);
						}
						break;
					case 264:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 265:
						if (curChar == 10) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 266:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 265;
						}
						break;
					case 267:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 268:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(507, 511);
						}
						break;
					case 269:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 270:
						if (curChar == 34) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 271:
						if ((~0x4fffffdffL & l) != 0L) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 272:
						if (curChar == 34) {
							jjCheckNAddStates(291, 298);
						}
						break;
					case 274:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 275:
						if (curChar == 10) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 276:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 275;
						}
						break;
					case 277:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 278:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(515, 519);
						}
						break;
					case 279:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 280:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(520, 542);
						}
						break;
					case 285:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(543, 555);
						}
						break;
					case 286:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(286, 171);
						}
						break;
					case 287:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(556, 578);
						}
						break;
					case 288:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(579, 584);
						}
						break;
					case 289:
						if (curChar == 10) {
							jjCheckNAddStates(579, 584);
						}
						break;
					case 290:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 289;
						}
						break;
					case 291:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(585, 591);
						}
						break;
					case 292:
						if (curChar == 10) {
							jjCheckNAddStates(585, 591);
						}
						break;
					case 293:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 292;
						}
						break;
					case 294:
						if (curChar == 39) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 295:
						if ((~0x80fffffdffL & l) != 0L) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 296:
						if (curChar == 39) {
							jjCheckNAddStates(251, 258);
						}
						break;
					case 298:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 299:
						if (curChar == 10) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 300:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 299;
						}
						break;
					case 301:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 302:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(595, 599);
						}
						break;
					case 303:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 304:
						if (curChar == 34) {
							jjCheckNAddStates(600, 602);
						}
						break;
					case 305:
						if ((~0x4fffffdffL & l) != 0L) {
							jjCheckNAddStates(600, 602);
						}
						break;
					case 306:
						if (curChar == 34) {
							jjCheckNAddStates(251, 258);
						}
						break;
					case 308:
						if ((0x3400L & l) != 0L) {
							jjCheckNAddStates(600, 602);
						}
						break;
					case 309:
						if (curChar == 10) {
							jjCheckNAddStates(600, 602);
						}
						break;
					case 310:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 309;
						}
						break;
					case 311:
						if ((~0xffffffffL & l) != 0L) {
							jjCheckNAddStates(600, 602);
						}
						break;
					case 312:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(603, 607);
						}
						break;
					case 313:
						if ((0x100003600L & l) != 0L) {
							jjCheckNAddStates(600, 602);
						}
						break;
					case 314:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(608, 630);
						}
						break;
					case 319:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(631, 643);
						}
						break;
					case 320:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(320, 164);
						}
						break;
					case 321:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(644, 666);
						}
						break;
					case 322:
						if ((0x2400L & l) != 0L) {
							jjCheckNAddStates(667, 672);
						}
						break;
					case 323:
						if (curChar == 10) {
							jjCheckNAddStates(667, 672);
						}
						break;
					case 324:
						if (curChar == 13) {
							jjstateSet[jjnewStateCnt++] = 323;
						}
						break;
					case 328:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 7) {
							kind = 7;
						}
						jjCheckNAddStates(0, 11);
						break;
					case 329:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddStates(673, 675);
						}
						break;
					case 330:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(330, 331);
						}
						break;
					case 331:
						if (curChar == 46) {
							jjCheckNAdd(52);
						}
						break;
					case 332:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(332, 62);
						}
						break;
					case 333:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(333, 334);
						}
						break;
					case 334:
						if (curChar == 46) {
							jjCheckNAdd(61);
						}
						break;
					case 335:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 7) {
							kind = 7;
						}
						jjCheckNAdd(335);
						break;
					case 336:
						if ((0x3ff000000000000L & l) != 0L) {
							jjCheckNAddTwoStates(336, 337);
						}
						break;
					case 337:
						if (curChar == 46) {
							jjCheckNAdd(63);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (curChar < 128) {
				final long l = 1L << (curChar & 63);
				do {
					switch (jjstateSet[--i]) {
					// A letter at the start state begins an identifier (kind 9). Separately,
					// 'r'/'R' or 'u'/'U' also open the rgb(, rect(, url( and unicode-range paths,
					// so "red" ends as kind 9 while "rgb(1,2,3)" runs on to kind 18. A backslash
					// opens an escaped identifier.
					case 4:
						if ((0x7fffffe87fffffeL & l) != 0L) {
							if (kind > 9) {
								kind = 9;
							}
							jjCheckNAddStates(676, 680);
						} else if (curChar == 92) {
							jjCheckNAddStates(681, 684);
						} else if (curChar == 64) {
							jjAddStates(685, 686);
						}
						if ((0x4000000040000L & l) != 0L) {
							jjAddStates(687, 688);
						} else if ((0x20000000200000L & l) != 0L) {
							jjAddStates(689, 690);
						}
						break;
					case 6:
						// Inside a comment every character from 64 to 127 is body text, including
						// '/', which only ends the comment right after a '*'.
						jjCheckNAddTwoStates(6, 7);
						break;
					case 8:
					case 9:
						jjCheckNAddTwoStates(9, 7);
						break;
					case 13:
					case 19:
						// Any of these characters except code 127 continues the string.
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 15:
						if (curChar == 92) {
							jjCheckNAddStates(691, 694);
						}
						break;
					case 20:
						// State 20 takes hex letters here and digits in the other branch, so both
						// "\41" and "\aF" are hex escapes.
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(24, 28);
						}
						break;
					case 23:
					case 29:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 25:
						if (curChar == 92) {
							jjCheckNAddStates(695, 698);
						}
						break;
					case 30:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(29, 33);
						}
						break;
					case 33:
						if ((0x7fffffe87fffffeL & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddTwoStates(33, 34);
						break;
					case 34:
						if (curChar == 92) {
							jjCheckNAddTwoStates(35, 36);
						}
						break;
					case 35:
						if ((0x7fffffffffffffffL & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddTwoStates(33, 34);
						break;
					case 36:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddStates(34, 37);
						break;
					case 38:
						if (curChar != 64) {
							break;
						}
						jjAddStates(685, 686);
						break;
					case 39:
						if ((0x7fffffe87fffffeL & l) != 0L) {
							if (kind > 24) {
								kind = 24;
							}
							jjCheckNAddTwoStates(40, 41);
						} else if (curChar == 92) {
							jjCheckNAddTwoStates(42, 46);
						}
						break;
					case 40:
						if ((0x7fffffe87fffffeL & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddTwoStates(40, 41);
						break;
					case 41:
						if (curChar == 92) {
							// A backslash inside an '@' name starts an escape: state 42 takes any
							// printable character, and state 43 a hex run that optional whitespace
							// may end (44).
							jjCheckNAddTwoStates(42, 43);
						}
						break;
					case 42:
						if ((0x7fffffffffffffffL & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddTwoStates(40, 41);
						break;
					case 43:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddStates(38, 41);
						break;
					case 45:
						if (curChar == 92) {
							jjCheckNAddTwoStates(42, 46);
						}
						break;
					case 46:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddStates(42, 45);
						break;
					case 53:
					case 54:
						if ((0x7fffffe87fffffeL & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddTwoStates(54, 55);
						break;
					case 55:
						if (curChar == 92) {
							jjCheckNAddTwoStates(56, 57);
						}
						break;
					case 56:
						if ((0x7fffffffffffffffL & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddTwoStates(54, 55);
						break;
					case 57:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddStates(49, 52);
						break;
					case 59:
						if (curChar == 92) {
							jjCheckNAddTwoStates(56, 60);
						}
						break;
					case 60:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddStates(53, 56);
						break;
					case 64:
						if ((0x7fffffe87fffffeL & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddStates(676, 680);
						break;
					case 65:
						if ((0x7fffffe87fffffeL & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddTwoStates(65, 66);
						break;
					case 66:
						if (curChar == 92) {
							jjCheckNAddTwoStates(67, 68);
						}
						break;
					case 67:
						if ((0x7fffffffffffffffL & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddTwoStates(65, 66);
						break;
					case 68:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddStates(57, 60);
						break;
					case 70:
						if ((0x7fffffe87fffffeL & l) != 0L) {
							jjCheckNAddStates(61, 63);
						}
						break;
					case 71:
						if (curChar == 92) {
							jjCheckNAddTwoStates(72, 74);
						}
						break;
					case 72:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(61, 63);
						}
						break;
					case 74:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(64, 68);
						}
						break;
					case 76:
						if (curChar == 92) {
							jjCheckNAddStates(681, 684);
						}
						break;
					case 77:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddStates(69, 72);
						break;
					case 78:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(73, 77);
						}
						break;
					case 79:
						if ((0x20000000200000L & l) != 0L) {
							jjAddStates(689, 690);
						}
						break;
					case 81:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 14) {
							kind = 14;
						}
						jjAddStates(699, 700);
						break;
					case 83:
						if ((0x7e0000007eL & l) == 0L) {
							break;
						}
						if (kind > 14) {
							kind = 14;
						}
						jjstateSet[jjnewStateCnt++] = 83;
						break;
					case 85:
					case 87:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(86, 91);
						}
						break;
					case 86:
						if (curChar == 92) {
							jjCheckNAddTwoStates(87, 93);
						}
						break;
					case 93:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(95, 102);
						}
						break;
					case 96:
					case 102:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 98:
						if (curChar == 92) {
							jjCheckNAddStates(701, 704);
						}
						break;
					case 103:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(110, 114);
						}
						break;
					case 106:
					case 112:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 108:
						if (curChar == 92) {
							jjCheckNAddStates(705, 708);
						}
						break;
					case 113:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(118, 122);
						}
						break;
					// Letter chains for the function forms, each mask holding one letter in both
					// cases. 120 needs 'r', then 119 'l', before '(' at 84; 160 needs 'g', then
					// 159 'b', before 122; 327 'e', 326 'c' and 325 't' lead to 161.
					case 119:
						if ((0x100000001000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 84;
						}
						break;
					case 120:
						if ((0x4000000040000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 119;
						}
						break;
					case 121:
						if ((0x4000000040000L & l) != 0L) {
							jjAddStates(687, 688);
						}
						break;
					case 159:
						if ((0x400000004L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 122;
						}
						break;
					case 160:
						if ((0x8000000080L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 159;
						}
						break;
					case 194:
					case 200:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 196:
						if (curChar == 92) {
							jjCheckNAddStates(709, 712);
						}
						break;
					case 201:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(378, 382);
						}
						break;
					case 204:
					case 210:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 206:
						if (curChar == 92) {
							jjCheckNAddStates(713, 716);
						}
						break;
					case 211:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(386, 390);
						}
						break;
					case 213:
						// 0x800000008000L is 'o' or 'O'. States 216, 215, 214 and 213 spell a, u,
						// t, o in that order, since each adds the one numbered below it.
						if ((0x800000008000L & l) != 0L) {
							jjAddStates(368, 371);
						}
						break;
					case 214:
						if ((0x10000000100000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 213;
						}
						break;
					case 215:
						if ((0x20000000200000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 214;
						}
						break;
					case 216:
						if ((0x200000002L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 215;
						}
						break;
					case 227:
					case 233:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 229:
						if (curChar == 92) {
							jjCheckNAddStates(717, 720);
						}
						break;
					case 234:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(425, 429);
						}
						break;
					case 237:
					case 243:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 239:
						if (curChar == 92) {
							jjCheckNAddStates(721, 724);
						}
						break;
					case 244:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(433, 437);
						}
						break;
					case 247:
						if ((0x800000008000L & l) != 0L) {
							jjAddStates(331, 338);
						}
						break;
					case 248:
						if ((0x10000000100000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 247;
						}
						break;
					case 249:
						if ((0x20000000200000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 248;
						}
						break;
					case 250:
						if ((0x200000002L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 249;
						}
						break;
					case 261:
					case 267:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 263:
						if (curChar == 92) {
							jjCheckNAddStates(725, 728);
						}
						break;
					case 268:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(507, 511);
						}
						break;
					case 271:
					case 277:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 273:
						if (curChar == 92) {
							jjCheckNAddStates(729, 732);
						}
						break;
					case 278:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(515, 519);
						}
						break;
					case 281:
						if ((0x800000008000L & l) != 0L) {
							jjAddStates(291, 298);
						}
						break;
					case 282:
						if ((0x10000000100000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 281;
						}
						break;
					case 283:
						if ((0x20000000200000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 282;
						}
						break;
					case 284:
						if ((0x200000002L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 283;
						}
						break;
					case 295:
					case 301:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 297:
						if (curChar == 92) {
							jjCheckNAddStates(733, 736);
						}
						break;
					case 302:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(595, 599);
						}
						break;
					case 305:
					case 311:
						if ((0x7fffffffffffffffL & l) != 0L) {
							jjCheckNAddStates(600, 602);
						}
						break;
					case 307:
						if (curChar == 92) {
							jjCheckNAddStates(737, 740);
						}
						break;
					case 312:
						if ((0x7e0000007eL & l) != 0L) {
							jjCheckNAddStates(603, 607);
						}
						break;
					case 315:
						if ((0x800000008000L & l) != 0L) {
							jjAddStates(251, 258);
						}
						break;
					case 316:
						if ((0x10000000100000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 315;
						}
						break;
					case 317:
						if ((0x20000000200000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 316;
						}
						break;
					case 318:
						if ((0x200000002L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 317;
						}
						break;
					case 325:
						if ((0x10000000100000L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 161;
						}
						break;
					case 326:
						if ((0x800000008L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 325;
						}
						break;
					case 327:
						if ((0x2000000020L & l) != 0L) {
							jjstateSet[jjnewStateCnt++] = 326;
						}
						break;
					case 338:
						if ((0x7fffffe87fffffeL & l) != 0L) {
							if (kind > 24) {
								kind = 24;
							}
							jjCheckNAddTwoStates(40, 41);
						} else if (curChar == 92) {
							jjCheckNAddTwoStates(42, 43);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				// Higher codes are split into a high byte and a low byte, each given a word index
				// (i1, i2) and a bit (l1, l2) into the 256-bit vectors. Example: 0x00E9 has hiByte
				// 0, i2 = 0xE9 >> 6 = 3 and l2 = 1L << (0xE9 & 63) = 1L << 41.
				final int hiByte = curChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (curChar & 0xff) >> 6;
				final long l2 = 1L << (curChar & 63);
				do {
					switch (jjstateSet[--i]) {
					case 4:
						// A code accepted by jjCanMove_0 becomes a one-character kind-3 match at
						// the start state. The identifier test runs as well and also passes for
						// both listed high bytes. The lower kind 3 wins this round, but a
						// following name character can still extend the match to kind 9.
						if (jjCanMove_0(hiByte, i1, i2, l1, l2) && kind > 3) {
							kind = 3;
						}
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							if (kind > 9) {
								kind = 9;
							}
							jjCheckNAddStates(676, 680);
						}
						break;
					case 6:
						// Every code from 128 up passes jjCanMove_1. High byte 0 leaves low bytes
						// 128 to 255, all set in jjbitVec4, and other high bytes land on set bits
						// of jjbitVec2. So non-ASCII characters continue comments, strings, names
						// and addresses wherever those states are live.
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddTwoStates(6, 7);
						}
						break;
					case 8:
					case 9:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddTwoStates(9, 7);
						}
						break;
					case 13:
					case 19:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(18, 20);
						}
						break;
					case 23:
					case 29:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(15, 17);
						}
						break;
					case 33:
					case 35:
						if (!jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						jjCheckNAddTwoStates(33, 34);
						break;
					case 39:
						if (!jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddTwoStates(40, 41);
						break;
					case 40:
					case 42:
					case 338:
						if (!jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							break;
						}
						if (kind > 24) {
							kind = 24;
						}
						jjCheckNAddTwoStates(40, 41);
						break;
					case 53:
					case 54:
					case 56:
						if (!jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							break;
						}
						if (kind > 5) {
							kind = 5;
						}
						jjCheckNAddTwoStates(54, 55);
						break;
					case 64:
						if (!jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddStates(676, 680);
						break;
					case 65:
					case 67:
						if (!jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						jjCheckNAddTwoStates(65, 66);
						break;
					case 70:
					case 72:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(61, 63);
						}
						break;
					case 85:
					case 87:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(86, 91);
						}
						break;
					case 96:
					case 102:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(103, 105);
						}
						break;
					case 106:
					case 112:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(115, 117);
						}
						break;
					case 194:
					case 200:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(375, 377);
						}
						break;
					case 204:
					case 210:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(383, 385);
						}
						break;
					case 227:
					case 233:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(422, 424);
						}
						break;
					case 237:
					case 243:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(430, 432);
						}
						break;
					case 261:
					case 267:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(504, 506);
						}
						break;
					case 271:
					case 277:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(512, 514);
						}
						break;
					case 295:
					case 301:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(592, 594);
						}
						break;
					case 305:
					case 311:
						if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
							jjCheckNAddStates(600, 602);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			}
			// The round's best kind becomes the match ending at curPos. Rounds only move forward,
			// so the last round that accepted anything gives the longest match.
			if (kind != 0x7fffffff) {
				jjmatchedKind = kind;
				jjmatchedPos = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// Swaps halves. i becomes the end of the states just added, the next fill point moves
			// to the old start, and startsAt moves to 338 minus its old value. Example: after the
			// first round with states in slots 338 and 339, i = 340, jjnewStateCnt = 0 and
			// startsAt = 338. If i equals startsAt, no state survived and the scan stops.
			if ((i = jjnewStateCnt) == (startsAt = 338 - (jjnewStateCnt = startsAt))) {
				return curPos;
			}
			// Reading ahead lets a longer match override a shorter one; at end of input the count
			// of characters read so far is returned.
			try {
				curChar = input_stream.readChar();
			} catch (final IOException e) {
				return curPos;
			}
		}
	}

}
