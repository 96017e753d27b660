package com.fenletec.smarttuner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FFTDLTest
{
    static final int RATE = 44100;

    /** A block of 16384 samples: the given tones (Hz) with their amplitudes, one after another. */
    static short[] tones(double... frequencyAndAmplitude)
    {
        short[] block = new short[16384];
        for(int i = 0; i < block.length; i++){
            double sample = 0;
            for(int k = 0; k < frequencyAndAmplitude.length; k += 2)
                sample += frequencyAndAmplitude[k + 1] * Math.sin(2 * Math.PI * frequencyAndAmplitude[k] * i / RATE);
            block[i] = (short) sample;
        }
        return block;
    }

    /** The power of one bin by a direct DFT of the first 16384 samples. */
    static double dftPower(short[] samples, int bin)
    {
        double re = 0, im = 0;
        for(int i = 0; i < 16384; i++){
            double angle = 2 * Math.PI * bin * (long) i / 16384;
            re += samples[i] * Math.cos(angle);
            im -= samples[i] * Math.sin(angle);
        }
        return re * re + im * im;
    }

    static double cents(double frequency, double reference)
    {
        return 1200 * Math.log(frequency / reference) / Math.log(2);
    }

    @Test
    public void spectrumIsTheDftsPower()
    {
        short[] block = tones(440, 8000, 1250, 3000);
        double[] spectrum = FFTDL.calculate(block);

        assertEquals(16384, spectrum.length);
        for(int bin : new int[]{ 1, 160, 163, 164, 464, 5000, 16383 })
            assertEquals("bin " + bin, dftPower(block, bin), spectrum[bin], dftPower(block, bin) * 1e-6 + 1e-3);
    }

    @Test
    public void findsTheFundamentalBelowAStrongerOvertone()
    {
        // A low string: its 2nd and 3rd overtones are louder than the fundamental. Bins lie 42
        // cents apart at 110 Hz, so the reading is near A2, not exact.
        double frequency = FFTDL.findFrequency(FFTDL.calculate(tones(110, 2500, 220, 8000, 330, 4000)), RATE);

        assertEquals(0, cents(frequency, 110), 20);
        assertEquals(41, FFTDL.peekIndex);
    }

    @Test
    public void aSoundTooQuietGivesNoFrequency()
    {
        assertEquals(0, FFTDL.findFrequency(FFTDL.calculate(tones(440, 1)), RATE), 0);
        assertEquals(0, FFTDL.peekIndex);
        assertEquals(0, FFTDL.findFrequency(FFTDL.calculate(new short[16384]), RATE), 0);
    }
}
