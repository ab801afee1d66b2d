/*
 * Corrects byte errors in a Reed-Solomon codeword with GaloisField's EXP and LOG tables: a product
 * is EXP of summed logs, and each multiply first checks for zero, which has no log. decode returns
 * the input array itself when every syndrome is zero. Otherwise findErrorLocator builds the
 * locator polynomial by a Berlekamp-Massey iteration, findRoots maps its roots to byte positions,
 * and correctErrors XORs a computed magnitude into a copy of the data at each position. A null
 * from either middle step makes decode return null.
 */
package app.ecc;

import app.codec.EccVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static app.ecc.GaloisField.EXP;
import static app.ecc.GaloisField.LOG;

public abstract class ReedSolomonDecoder {

    public static byte[] decode(byte[] data, EccVersion version) {
        short[] syndromes = computeSyndromes(data, version);
        boolean ok = true;
        for (short syndrome: syndromes) {
            if (syndrome != 0) {
                ok = false;
                break;
            }
        }
        if (ok) {
            return data; // No errors
        }

        // eccLength is passed as eccCount; with m + 1 syndrome slots this makes the locator search
        // start at slot 1.
        byte[] errorLocator = findErrorLocator(syndromes, version.getEccLength());
        byte[] errorLocations;
        if (errorLocator != null) {
            errorLocations = findRoots(errorLocator);
            if (errorLocations != null) {
                return correctErrors(data, syndromes, errorLocations, errorLocator);
            }
        }

        return null; // Too many errors, decode failed
    }

    public static short[] computeSyndromes(byte[] data, EccVersion version) {
        int m = version.getEccLength();
        // Slot 0 is never written and stays zero; syndrome i sits at index i, so eccLength 2 fills
        // indices 1 and 2 of a 3-slot array.
        short[] syndromes = new short[m + 1];

        for (int mi =0; mi < m; mi++) {
            int i = mi + 1;

            // Horner's rule with data[0] as the highest-degree coefficient: each step multiplies
            // by alpha^i by adding i to the log, and a zero running value just takes the next
            // byte.
            syndromes[i] = (short) (data[0] & 0xff);
            for (int j = 1, length = data.length; j < length; ++j) {
                if (syndromes[i] == 0) {
                    syndromes[i] = (short) (data[j] & 0xff);
                } else {
                    int exponent = LOG[syndromes[i]] + i;

                    int toSyndrome = (data[j] & 0xff) ^ EXP[exponent];
                    syndromes[i] = (short) (toSyndrome & 0xff);
                }

            }
        }

        return syndromes;
    }

    private static byte[] correctErrors(byte[] data, short[] syndromes, byte[] errorLocations, byte[] errorLocator) {
        // Holds the product of the syndrome and locator polynomials, whose length is both lengths
        // summed minus one.
        short[] syndromespoly = new short[syndromes.length + errorLocator.length - 1];

        short[] syndromesRev = new short[syndromes.length];
        // Syndrome logs computed once for the convolution; entries for zero syndromes are stored
        // but never read, because of the zero check.
        for (int si = 0, sl = syndromes.length; si < sl; si++) {
            syndromesRev[si] = LOG[syndromes[si]];
        }

        for (int ei = 0, el = errorLocator.length; ei < el; ei++) {
            if (errorLocator[ei] != 0) {
                short errorLocatorLog = LOG[errorLocator[ei] & 0xff];
                for (int si = 0, sl = syndromes.length; si < sl; si++) {
                    if (syndromes[si] != 0) {
                        syndromespoly[ei + si] ^= EXP[syndromesRev[si] + errorLocatorLog];
                    }
                }
            }
        }

        // The error evaluator keeps only the first errorLocator.length coefficients of that
        // product.
        short[] errorEvaluator = Arrays.copyOfRange(syndromespoly, 0, errorLocator.length);

        // Forney algorithm
        int totalErrors = errorLocations.length;
        short[] accuracyLevels = new short[totalErrors];
        for (int errorSeq = 0; errorSeq < totalErrors; errorSeq++) {
            // Each byte position p becomes X = alpha^(254 - p); position 3 gives EXP[251].
            accuracyLevels[errorSeq] = EXP[254 - (errorLocations[errorSeq] & 0xff)];
        }

        short[] errorMagnitudes = new short[data.length];
        for (int n = 0; n < totalErrors; n++) {
            short ki = accuracyLevels[n];

            // EXP[255 - LOG[X]] is the inverse of X, the point where the evaluator is evaluated.
            short denominator = EXP[255 - LOG[ki]];
            // Collects 1 + Xinv*Xj for every other error; a zero operand contributes 1 instead,
            // and the loop below multiplies these factors.
            ArrayList<Short> numerator = new ArrayList<>((totalErrors - 1));
            for (int otherSeq = 0; otherSeq < totalErrors; otherSeq++) {
                if (otherSeq != n) {
                    if (denominator == 0 || accuracyLevels[otherSeq] == 0) {
                        numerator.add((short) 1);
                    } else {
                        short other = accuracyLevels[otherSeq];
                        numerator.add((short) (1 ^ EXP[LOG[denominator] + LOG[other]]));
                    }
                }
            }

            short cumulativeProduct = 1;
            for (short productElement : numerator) {
                if (productElement == 0 || cumulativeProduct == 0) {
                    cumulativeProduct = 0;
                } else {
                    cumulativeProduct = EXP[LOG[productElement] + LOG[cumulativeProduct]];
                }
            }

            // Horner evaluation of the evaluator at Xinv, with its last element as the leading
            // coefficient.
            short evaluationResult = errorEvaluator[errorEvaluator.length - 1];
            for (int evalIndex = errorEvaluator.length - 2; evalIndex >= 0; evalIndex--) {
                if (evaluationResult == 0 || denominator == 0) {
                    evaluationResult = errorEvaluator[evalIndex];
                } else {
                    evaluationResult = (short) (errorEvaluator[evalIndex] ^ EXP[LOG[evaluationResult] + LOG[denominator]]);
                }
            }


            if (evaluationResult == 0)  {
                errorMagnitudes[errorLocations[n] & 0xff] = 0;
            } else {
                // Magnitude is the evaluation divided by the product, taken as a log difference;
                // adding 255 keeps the index non-negative.
                errorMagnitudes[errorLocations[n] & 0xff] = (EXP[LOG[evaluationResult] + 255 - LOG[cumulativeProduct]]);
            }
        }

        int dataLength = data.length;

        byte[] result = new byte[dataLength];
        // from equals dataLength, so result[i] comes from data[i]; bytes with zero magnitude are
        // copied unchanged, the rest are XORed.
        for (int i = 0, from = dataLength; i < from; i++) {
            short magnitude = errorMagnitudes[i];
            if (magnitude == 0) {
                result[i + dataLength - from] = data[i];
            } else {
                result[i + dataLength - from] = (byte) ((magnitude ^ data[i]) & 0xff);
            }
        }

        return result;
    }

    private static byte[] findErrorLocator(short[] syndromes, int eccCount) {
        // All three lists hold coefficients highest degree first: errorLocator is the current
        // locator, oddSyndromes the saved earlier locator, syndromesCopy scratch space.
        List<Short> errorLocator = new ArrayList<>(2);
        List<Short> oddSyndromes = new ArrayList<>(2);
        List<Short> syndromesCopy = new ArrayList<>(2);

        errorLocator.add((short) 1);
        oddSyndromes.add((short) 1);

        // computeSyndromes returns eccCount + 1 slots, giving 1 here, so K runs from 1 to eccCount
        // and slot 0 is skipped.
        int syndromeCount = syndromes.length > eccCount ? syndromes.length - eccCount : 0;

        for (int r = 0; r < eccCount; r++) {
            int K = r + syndromeCount;

            short delta = syndromes[K];
            int L = errorLocator.size();

            // Discrepancy: the syndrome at K plus each locator coefficient, read from the constant
            // end, times the syndrome before K.
            for (int i = 1; i < L; i++) {
                int errorLocatorComponent = errorLocator.get(L - i - 1);
                if (errorLocatorComponent != 0 && syndromes[K - i] != 0) {
                    short temp = syndromes[K - i];
                    int errorLocatorComponentPower2 = EXP[LOG[errorLocatorComponent] + LOG[temp]];
                    delta ^= errorLocatorComponentPower2;
                }
            }

            // Appending a zero multiplies the saved polynomial by x each round. Its length is
            // taken after that, for the comparison below.
            oddSyndromes.add((short) 0);
            int M = oddSyndromes.size();

            // Discrepancy for this round is non-zero
            if (delta != 0) {
                // When the saved polynomial is longer, the degree grows: the new base is the saved
                // polynomial times delta, and the old locator times delta's inverse (factor)
                // becomes the saved one.
                if (M > L) {
                    syndromesCopy.clear();
                    for (int i = 0; i < M; ++i) {
                        if (oddSyndromes.get(i) == 0) {
                            syndromesCopy.add((short) 0);
                        } else {
                            syndromesCopy.add(EXP[LOG[oddSyndromes.get(i)] + LOG[delta]]);
                        }
                    }

                    short factor = EXP[255 - LOG[delta]];
                    oddSyndromes.clear();
                    for (int i = 0; i < L; ++i) {
                        if (errorLocator.get(i) == 0) {
                            oddSyndromes.add((short) 0);
                        } else {
                            oddSyndromes.add(EXP[LOG[errorLocator.get(i)] + LOG[factor]]);
                        }
                    }
                } else {
                    syndromesCopy.clear();
                    syndromesCopy.addAll(errorLocator);
                }

                // Adds the base and saved-times-delta aligned at their lowest-degree ends, padding
                // the shorter one at the front with zeros.
                errorLocator.clear();
                int sizeDiff = Math.max(syndromesCopy.size(), oddSyndromes.size());
                errorLocator.addAll(new ArrayList<>(Collections.nCopies(sizeDiff, (short) 0)));
                M = syndromesCopy.size();
                for (int i = 0, from = M; i < from; ++i) {
                    errorLocator.set(i + errorLocator.size() - M, syndromesCopy.get(i));
                }

                M = oddSyndromes.size();
                for (int i = 0, from = M; i < from; ++i) {
                    if (oddSyndromes.get(i) != 0) {
                        int index = i + errorLocator.size() - M;
                        errorLocator.set(index, (short) (errorLocator.get(index) ^ EXP[LOG[oddSyndromes.get(i)] + LOG[delta]]));
                    }
                }
            }
        }

        while (!errorLocator.isEmpty() && errorLocator.get(0) == 0) {
            errorLocator.remove(0);
        }

        // Each error needs two ecc symbols: with eccCount 4, a locator of length 3 (two errors)
        // passes, while length 4 returns null.
        if ((errorLocator.size() - 1) * 2 <= eccCount) {
            byte[] result = new byte[errorLocator.size()];
            for (int i = 0, from = errorLocator.size(); i < from; ++i) {
                // The byte array is the list reversed, so result[0] holds the list's constant
                // coefficient.
                result[errorLocator.size() - i - 1] = (byte) (errorLocator.get(i) & 0xff);
            }
            return result;
        }
        return null;
    }

    private static byte[] findRoots(byte[] errorLocator) {
        byte[] result = null;
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Evaluates the array by Horner's rule at alpha^i for each i from 0 to 254, taking
            // errorLocator[0] as the leading coefficient.
            for (int i = 0; i < 255; i++) {
                int sum = errorLocator[0] & 0xff;
                for (int j = 1, from1 = errorLocator.length; j < from1; ++j) {
                    if (sum == 0) {
                        sum = (errorLocator[j] & 0xff);
                    } else {
                        sum = EXP[LOG[sum] + i] ^ (errorLocator[j] & 0xff);
                    }
                }
                if (sum == 0) {
                    // A zero at exponent i marks byte position 254 - i; a zero at i = 10 marks
                    // position 244.
                    output.write(254 - i);
                }
            }

            // The root count must equal the degree, length minus one; any other count leaves
            // result null.
            if (output.size() == errorLocator.length - 1) {
                result = output.toByteArray();
            }
        } catch (IOException ignored) {
        }

        return result;
    }
}
