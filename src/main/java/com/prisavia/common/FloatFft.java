/*
 * Computes an in-place radix-2 FFT over separate real and imaginary float arrays. The constructor
 * fixes the size n and precomputes cosine and sine tables for half a turn plus a bit-reversal map.
 * transform reorders the data by that map and then runs the butterfly stages, and inverse runs a
 * forward transform and swaps each bin i with n-i. If the size is not a power of two the tables
 * stay null and n stays 0, so calls with non-empty arrays return unchanged. Output is not divided
 * by n, so transform followed by inverse gives the input multiplied by n.
 */
package com.prisavia.common;

/**
 * This class implements the Radix-2 Cooley-Tukey FFT algorithm. Input data set sizes must be
 * a power of 2, i.e. 2, 4, 8, 16, 32, 64, 128, etc.
 */

public class FloatFft {
    // Member Variables
    private float[] cosTable = null;
    private float[] sinTable = null;
    private int[] bitReversal = null;
    private int n = 0;

    // Member Functions - Constructors
    public FloatFft(int size) {
        initTables(size);
    }

    // Member Functions - Private
    private void permuteBitReversed(float[] toTransform) {
        for (int i = 0; i < n; i++) {
            int rev = bitReversal[i];
            if (rev > i) {
                float tmp = toTransform[i];
                toTransform[i] = toTransform[rev];
                toTransform[rev] = tmp;
            }
        }
    }

    private void permuteBitReversedPair(float[] toTransform1, float[] toTransform2) {
        for (int i = 0; i < n; i++) {
            int rev = bitReversal[i];
            if (rev > i) {
                float tmp = toTransform1[i];
                toTransform1[i] = toTransform1[rev];
                toTransform1[rev] = tmp;
                tmp = toTransform2[i];
                toTransform2[i] = toTransform2[rev];
                toTransform2[rev] = tmp;
            }
        }
    }

    private void initBitReversal() {
        // Example n=8: numberOfLeadingZeros gives 28, shift is 29, so 1 (001) maps to 4 (100) and
        // 3 (011) to 6 (110).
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
            // Angles run from 0 to just under pi, which covers every coefficient the butterflies
            // read; the largest is n/2 - n/size.
            cosTable[i] = (float)Math.cos(2 * Math.PI * i / n);
            sinTable[i] = (float)Math.sin(2 * Math.PI * i / n);
        }

        bitReversal = new int[n];
        initBitReversal();
    }

    private void mirrorSecondHalf(float[] real, float[] imag) {
        for (int i = 1; i < n / 2; i++) {
            float tmp = real[i];
            real[i] = real[n - i];
            real[n - i] = tmp;
            tmp = imag[i];
            imag[i] = imag[n - i];
            imag[n - i] = tmp;
        }
    }

    private void runButterflies(float[] real, float[] imag) {
        for (int size = 2; size <= n; size *= 2) {
            // offset1 is the half-span of a butterfly and offset2 the table stride; n=8 with
            // size=4 gives coefficients 0 and 2, angles 0 and pi/2.
            int offset1 = size / 2;
            int offset2 = n / size;
            for (int i = 0; i < n; i += size) {
                int coefficient = 0;
                for (int j = i; j < i + offset1; j++) {
                    int k = j + offset1;
                    // Multiplies element k by cos minus i sin of the table angle, then forms the
                    // sum into j and the difference into k.
                    float tReal = real[k] * cosTable[coefficient] + imag[k] * sinTable[coefficient];
                    float tImag = -real[k] * sinTable[coefficient] + imag[k] * cosTable[coefficient];
                    real[k] = real[j] - tReal;
                    imag[k] = imag[j] - tImag;
                    real[j] = real[j] + tReal;
                    imag[j] = imag[j] + tImag;
                    coefficient += offset2;
                }
            }
        }
    }

    // Member Functions - Public
    public void inverse(float[] real, float[] imag) {
        // Length mismatches, including the unconfigured n of 0, return without touching the data.
        if (real.length != n || imag.length != n)
            return;

        // The inverse function is just a forward with an extra step.
        transform(real, imag, true);
        // Swaps bins i and n-i for i from 1 to n/2-1, leaving 0 and n/2 in place; n=8 swaps 1 with
        // 7, 2 with 6 and 3 with 5.
        mirrorSecondHalf(real, imag);
    }

    public void transform(float[] real, float[] imag, boolean forward) {
        if (real.length != n || imag.length != n)
            return;

        if (forward)
            permuteBitReversedPair(real, imag);
        else
            permuteBitReversed(real);
        runButterflies(real, imag);
    }
}
