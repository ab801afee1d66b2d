package com.prisavia.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class FloatFftTest {
    private static final int N = 256;
    private static final int BIN = 10;

    private static float[] tone() {
        float[] x = new float[N];
        for (int i = 0; i < N; i++) {
            x[i] = (float) Math.cos(2 * Math.PI * BIN * i / N);
        }
        return x;
    }

    @Test
    public void toneLandsInItsBinAndInverseRestoresItTimesN() {
        float[] re = tone();
        float[] im = new float[N];
        FloatFft fft = new FloatFft(N);
        fft.transform(re, im, false);
        for (int k = 0; k < N; k++) {
            float expected = (k == BIN || k == N - BIN) ? N / 2f : 0f;
            assertEquals("bin " + k, expected, (float) Math.hypot(re[k], im[k]), 1e-2f);
        }
        fft.inverse(re, im);
        float[] x = tone();
        for (int i = 0; i < N; i++) {
            assertEquals(x[i] * N, re[i], 1e-2f);
        }
    }

    @Test
    public void listFftMatchesArrayFft() {
        ArrayList<Float> re = new ArrayList<>();
        ArrayList<Float> im = new ArrayList<>();
        for (float v : tone()) {
            re.add(v);
            im.add(0f);
        }
        new FloatListFft(N).transform(re, im, false);
        float[] are = tone();
        float[] aim = new float[N];
        new FloatFft(N).transform(are, aim, false);
        for (int k = 0; k < N; k++) {
            assertEquals(are[k], re.get(k), 1e-3f);
            assertEquals(aim[k], im.get(k), 1e-3f);
        }
    }
}
