/*
 * Runs the same in-place radix-2 FFT as the float-array version, but on raw ArrayLists whose
 * elements must be Float, since every read casts and unboxes and any other element type throws
 * ClassCastException. Tables and the bit-reversal map are built once for size n in the
 * constructor. transform permutes by that map and runs the butterfly stages, and inverse is a
 * forward pass followed by swapping bins i and n-i. A size that is not a power of two leaves n at
 * 0, so lists of any other size come back unchanged. Lists must allow set, and results are written
 * back as boxed Float.
 */
package com.prisavia.common;

import java.util.ArrayList;

/**
 * This class implements the Radix-2 Cooley-Tukey FFT algorithm. Input data set sizes must be
 * a power of 2, i.e. 2, 4, 8, 16, 32, 64, 128, etc.
 */

public class FloatListFft {
    // Member Variables
    private float[] cosTable = null;
    private float[] sinTable = null;
    private int[] bitReversal = null;
    private int n = 0;

    // Member Functions - Constructors
    public FloatListFft(int size) {
        initTables(size);
    }

    // Member Functions - Private
    private void permuteBitReversed(ArrayList toTransform) {
        for (int i = 0; i < n; i++) {
            int rev = bitReversal[i];
            if (rev > i) {
                Float tmp = (Float)toTransform.get(i);
                toTransform.set(i, (Float)toTransform.get(rev));
                toTransform.set(rev, tmp);
            }
        }
    }

    private void permuteBitReversedPair(ArrayList toTransform1, ArrayList toTransform2) {
        for (int i = 0; i < n; i++) {
            int rev = bitReversal[i];
            if (rev > i) {
                Float tmp = (Float)toTransform1.get(i);
                toTransform1.set(i, (Float)toTransform1.get(rev));
                toTransform1.set(rev, tmp);
                tmp = (Float)toTransform2.get(i);
                toTransform2.set(i, (Float)toTransform2.get(rev));
                toTransform2.set(rev, tmp);
            }
        }
    }

    private void initBitReversal() {
        // Example n=16: numberOfLeadingZeros is 27 and shift 28, so index 1 maps to 8 and 5 (0101)
        // to 10 (1010).
        int shift = Integer.numberOfLeadingZeros(n) + 1;
        for (int i = 0; i < n; i++)
            bitReversal[i] = Integer.reverse(i) >>> shift;
    }

    private void initTables(int size) {
        // Since this is a Radix-2 algorithm send back if not a power of two.
        if (size != Integer.highestOneBit(size))
            return;

        // Initialize member variables
        n = size;
        cosTable = new float[n / 2];
        sinTable = new float[n / 2];

        // Calculate sin and cosine table values.
        for (int i = 0; i < n / 2; i++) {
            cosTable[i] = (float)Math.cos(2 * Math.PI * i / n);
            sinTable[i] = (float)Math.sin(2 * Math.PI * i / n);
        }

        bitReversal = new int[n];
        initBitReversal();
    }

    private void mirrorSecondHalf(ArrayList real, ArrayList imag) {
        for (int i = 1; i < n / 2; i++) {
            Float tmp = (Float)real.get(i);
            real.set(i, (Float)real.get(n - i));
            real.set(n - i, tmp);
            tmp = (Float)imag.get(i);
            imag.set(i, (Float)imag.get(n - i));
            imag.set(n - i, tmp);
        }
    }

    private void runButterflies(ArrayList real, ArrayList imag) {
        for (int size = 2; size <= n; size *= 2) {
            int offset1 = size / 2;
            // For n=16 and size=8, offset1 is 4 and the stride offset2 is 2, so coefficients 0, 2,
            // 4 and 6 are read.
            int offset2 = n / size;
            for (int i = 0; i < n; i += size) {
                int coefficient = 0;
                for (int j = i; j < i + offset1; j++) {
                    int k = j + offset1;
                    float tReal = (float)real.get(k) * cosTable[coefficient] + (float)imag.get(k) * sinTable[coefficient];
                    float tImag = -(float)real.get(k) * sinTable[coefficient] + (float)imag.get(k) * cosTable[coefficient];
                    // Both outputs use the old j value, so k is written first and j last, while
                    // tReal and tImag already hold the twiddled k.
                    real.set(k, (float)real.get(j) - tReal);
                    imag.set(k, (float)imag.get(j) - tImag);
                    real.set(j, (float)real.get(j) + tReal);
                    imag.set(j, (float)imag.get(j) + tImag);
                    coefficient += offset2;
                }
            }
        }
    }

    // Member Functions - Public
    public void inverse(ArrayList real, ArrayList imag) {
        if (real.size() != n || imag.size() != n)
            return;

        // The inverse function is just a forward with an extra step.
        transform(real, imag, true);
        mirrorSecondHalf(real, imag);
    }

    public void transform(ArrayList real, ArrayList imag, boolean forward) {
        // Size mismatches return silently, leaving both lists as they were.
        if (real.size() != n || imag.size() != n)
            return;

        if (forward)
            permuteBitReversedPair(real, imag);
        else
            permuteBitReversed(real);
        runButterflies(real, imag);
    }
}
