package com.fenletec.smarttuner;

/**
 * Spectrum and pitch estimation. findFrequency leaves the chosen bin and its level in the static
 * fields peekIndex and decibel, for the caller to read right after.
 */
public class FFTDL {
    // parameters for calibration note selection
    public static int HARMONIC_BACK_RATE = 7;       // FFT select level compared with harmonic overtone
    public static int HARMONIC_2_OVER_RATE = 30;    // FFT select level compared with harmonic overtone
    public static int HARMONIC_3_OVER_RATE = 15;    // FFT select level compared with harmonic overtone
    public static int ADJUST_RATE = 3;              // FFT select level compared with noise peeks

    private static final int MIN_FREQ = 15;
    private static final int MAX_FREQ = 1500;
    private static final int MIN_DECIBEL = 56;

    public static double decibel = 0;
    public static int peekIndex = 0;

    /**
     * data length must be a power of two. Returns the power of each bin. For real input the bins
     * above length/2 mirror the lower half, and bin k stands for k*sampleRate/length Hz.
     */
    public static double[] calculate(short data[]) {
        // length for complex array, should be double of the length for short array
        int complexSize = data.length * 2;
        // create complex array and fill real part with sound wave
        double[] complexArray = new double[complexSize];
        for (int i = 0; i < data.length; i++)
            complexArray[i * 2] = data[i];

        // reverse complex array index
        int n = complexSize;
        int j = 0;
        for (int i = 0; i < n; i += 2) {
            if (j > i) {
                // swap real part of complex data
                double temp = complexArray[j];
                complexArray[j] = complexArray[i];
                complexArray[i] = temp;

                // swap imaginary part of complex data
                temp = complexArray[j + 1];
                complexArray[j + 1] = complexArray[i + 1];
                complexArray[i + 1] = temp;
            }

            int m = n / 2;
            while (m >= 2 && j >= m) {
                j -= m;
                m /= 2;
            }
            j += m;
        }

        // do Danielson Lanczos section
        int mmax = 2;
        // mmax doubles each pass until one butterfly spans the whole array.
        while (n > mmax) {
            double wtemp, wpr, wr, wpi, theta;
            int istep;
            istep = 2 * mmax;
            theta = -(2 * Math.PI / mmax);
            // Twiddle factors advance by a trig recurrence instead of per-step sin and cos. The
            // negative angle gives the forward transform.
            wtemp = Math.sin(0.5 * theta);
            wpr = -2.0 * wtemp * wtemp;
            wpi = Math.sin(theta);
            wr = 1.0;
            double wi = 0.0;

            int i = 0;
            while (i < mmax - 1) {
                for (int m = i; m < n; m = m + istep) {
                    j = m + mmax;
                    double tempr = wr * complexArray[j] - wi * complexArray[j + 1];
                    double tempi = wr * complexArray[j + 1] + wi * complexArray[j];

                    complexArray[j] = complexArray[m] - tempr;
                    complexArray[j + 1] = complexArray[m + 1] - tempi;
                    complexArray[m] = complexArray[m] + tempr;
                    complexArray[m + 1] = complexArray[m + 1] + tempi;
                }
                wtemp = wr;
                wr = wr * wpr - wi * wpi + wr;
                wi = wi * wpr + wtemp * wpi + wi;
                i = i + 2;
            }

            mmax = istep;
        }

        // frequency domain
        double[] frequencyDomainArray = new double[complexSize / 2];
        for (int i = 0; i < frequencyDomainArray.length; i++)
            frequencyDomainArray[i] = complexArray[2 * i] * complexArray[2 * i] + complexArray[2 * i + 1] * complexArray[2 * i + 1];

        return frequencyDomainArray;
    }

    public static double findFrequency(double[] frequencyDomainArray, int sampleRate) {
        // Bin 0 of the caller's array is zeroed. Only bins up to MAX_FREQ are searched: 16384 bins
        // at 44100 Hz gives 558.
        double maxPeekValue = 0;
        peekIndex = 0;
        double index = 0;
        int controlIndex = 0;

        // ignore the 0 Hz component
        frequencyDomainArray[0] = 0;

        // maximum search range is MAX_FREQ
        int maxRange = Math.min(frequencyDomainArray.length, frequencyDomainArray.length * MAX_FREQ / sampleRate + 1);

        // find harmonic overtone
        for (int i = 0; i < maxRange; i++) {
            // For each new running maximum, walk down by halves while the half bin keeps
            // HARMONIC_BACK_RATE percent of the current candidate, looking for a fundamental below
            // an overtone.
            if (maxPeekValue < frequencyDomainArray[i]) {
                maxPeekValue = frequencyDomainArray[i];
                // check half of now peek index are harmonic overtone
                controlIndex = i;
                int nextPos = i / 2;

                while (nextPos > 2) {
                    double rate = frequencyDomainArray[nextPos] / frequencyDomainArray[controlIndex] * 100;

                    if (rate < HARMONIC_BACK_RATE)
                        break;

                    // move to the larger neighbour of the half position
                    if (frequencyDomainArray[nextPos + 1] > frequencyDomainArray[nextPos])
                        controlIndex = nextPos + 1;
                    else if (frequencyDomainArray[nextPos - 1] > frequencyDomainArray[nextPos])
                        controlIndex = nextPos - 1;
                    else
                        controlIndex = nextPos;
                    nextPos = controlIndex / 2;
                }

                // The lower candidate counts only if it has its own overtone near twice its bin.
                if (checkOverTone(frequencyDomainArray, controlIndex))
                    index = controlIndex;

                peekIndex = i;
            }
        }

        // if the peek occurred from noise or harmonic sound, the calibrate value is selected by the maximum peek value
        if (index != peekIndex && frequencyDomainArray[(int) index] > (frequencyDomainArray[peekIndex] * ADJUST_RATE / 100))
            peekIndex = (int) index;

        // calculate sound decibel
        decibel = 10 * Math.log10(Math.sqrt(frequencyDomainArray[peekIndex]));
        // This is 10·log10 of the magnitude. Below MIN_DECIBEL peekIndex is 0, meaning no note,
        // and the result is 0 Hz.
        if (decibel < MIN_DECIBEL)
            peekIndex = 0;

        // find if there are lower or higher peak values next to the index. if yes, adjust the index for the peak
        double adjustIndex;
        // Shifts up to half a bin toward the larger neighbour. Equal neighbours give 0, and a zero
        // neighbour gives ±0.5.
        if (peekIndex > 0 && peekIndex < frequencyDomainArray.length - 1) {
            if (frequencyDomainArray[peekIndex - 1] > frequencyDomainArray[peekIndex + 1]) {
                adjustIndex = -1 * 0.5 * (1 - frequencyDomainArray[peekIndex + 1] / frequencyDomainArray[peekIndex - 1]);
            } else {
                adjustIndex = 0.5 * (1 - frequencyDomainArray[peekIndex - 1] / frequencyDomainArray[peekIndex + 1]);
            }
        } else {
            adjustIndex = 0;
        }

        // Bin 164.2 of 16384 at 44100 Hz gives about 442 Hz.
        index = (peekIndex + adjustIndex) / frequencyDomainArray.length * sampleRate;

        if (index < MIN_FREQ)
            index = 0;

        return index;
    }

    /**
     * True if climbing from twice index toward larger neighbours reaches a bin with
     * HARMONIC_2_OVER_RATE percent of index's power. A local maximum below that gives false. With
     * the default rates that bin passes the HARMONIC_3_OVER_RATE test at once.
     */
    public static boolean checkOverTone(double[] frequencyDomainArray, int index) {
        int nextPos = index * 2;
        while (nextPos < frequencyDomainArray.length) {
            double rate = frequencyDomainArray[nextPos] / frequencyDomainArray[index] * 100;

            if (rate < HARMONIC_2_OVER_RATE) {
                if (frequencyDomainArray[nextPos + 1] > frequencyDomainArray[nextPos])
                    nextPos++;
                else if (frequencyDomainArray[nextPos - 1] > frequencyDomainArray[nextPos])
                    nextPos--;
                else
                    break;
            } else {
                while (nextPos < frequencyDomainArray.length) {
                    rate = frequencyDomainArray[nextPos] / frequencyDomainArray[index] * 100;

                    if (rate < HARMONIC_3_OVER_RATE) {
                        if (frequencyDomainArray[nextPos + 1] > frequencyDomainArray[nextPos])
                            nextPos++;
                        else if (frequencyDomainArray[nextPos - 1] > frequencyDomainArray[nextPos])
                            nextPos--;
                        else
                            return false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        }

        return false;
    }
}
