/*
 * Produces audio on an AudioTrack in 16-bit mono PCM streaming mode, both as three reusable click
 * buffers (accent, meter and beat) and as a standalone decaying tone. The constructor sizes the
 * buffers. They are filled with sine waves or with samples from a .wav asset, and play(SoundType)
 * writes them one half at a time. open() replaces the instance track with a 44100 Hz one and
 * starts it, so it must precede play(SoundType); close() stops and releases it. The static play
 * builds, uses and releases its own track, independently of any instance.
 */
package com.fenletec.smarttuner;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class SoundGenerator
{
	private static final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Click lengths in seconds; the constructor multiplies them by the rate, so 0.15 at 44100
	 * gives 6615 samples and 0.1 gives 4410.
	 */
	public final float AccentTime = 0.15f;
	public final float MeterTime = 0.15f;
	public final float BeatTime = 0.1f;

	public final short BitsPerSample = 16;

	private AudioTrack audioTrack;
	private static final int sampleRate = 44100;

	private short[] outAccentBuffer;
	private short[] outMeterBuffer;
	private short[] outBeatBuffer;

	public enum SoundType
	{
		Accent, Meter, Beat
	};

	public SoundGenerator(int accent, int rate)
	{
		this.outAccentBuffer = new short[(int) (rate * AccentTime)];
		this.outMeterBuffer = new short[(int) (rate * MeterTime)];
		this.outBeatBuffer = new short[(int) (rate * BeatTime)];

		int bufferSize = AudioTrack.getMinBufferSize(rate, channelConfig,
				audioFormat);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
				channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
	}

	public boolean open()
	{
		// Releases the constructor's track, or one from an earlier open, before creating the track
		// that play(SoundType) writes to.
		if (audioTrack != null)
			close();

		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
				audioFormat);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());
		// The track starts before any data arrives; in streaming mode play(SoundType) then feeds
		// it buffer by buffer.
		audioTrack.play();

		return true;
	}

	public boolean close()
	{
		// The field keeps pointing at the released track, so open() must run again before the next
		// play(SoundType).
		if (audioTrack != null)
		{
			audioTrack.stop();
			audioTrack.release();
		}

		return true;
	}

	public void fillBuffer(double accentValue, double meterValue,
			double beatValue, int volume)
	{
		// Phase advances by 2*pi*f/sampleRate per sample, so 880 Hz steps about 0.125 rad. Because
		// the sine spans -1 to 1, volume becomes the peak sample value.
		double double_phase_accent = 2.0 * accentValue * Math.PI / sampleRate;
		for (int i = 0; i < outAccentBuffer.length; i++)
			outAccentBuffer[i] = (short) (volume * Math.sin(double_phase_accent
					* i));

		double double_phase_meter = 2.0 * meterValue * Math.PI / sampleRate;
		for (int i = 0; i < outMeterBuffer.length; i++)
			outMeterBuffer[i] = (short) (volume * Math.sin(double_phase_meter
					* i));

		double double_phase_beat = 2.0 * beatValue * Math.PI / sampleRate;
		for (int i = 0; i < outBeatBuffer.length; i++)
			outBeatBuffer[i] = (short) (volume * Math.sin(double_phase_beat * i));
	}

	public void fillBuffer(Context context, String filename)
	{
		InputStream is = null;

		try
		{
			is = context.getAssets().open(filename + ".wav");

			// A file that is too short throws before any sample is read, so the catch below shows
			// a toast and leaves the buffers untouched.
			if (is.available() < 44 + outAccentBuffer.length
					+ outMeterBuffer.length + outBeatBuffer.length)
			{
				throw new IOException("Invalid sound file: " + filename);
			}

			byte[] header = new byte[44];
			is.read(header, 0, 44); // read 44 byte header, it is not needed

			// Samples are read in the order accent, meter, beat as 16-bit little-endian values,
			// low byte first, so bytes 0x34 then 0x12 give 0x1234.
			for (int i = 0; i < outAccentBuffer.length; i++)
			{
				int b1 = is.read();
				int b2 = is.read();

				outAccentBuffer[i] = (short) (b1 | (b2 << 8));
			}

			for (int i = 0; i < outMeterBuffer.length; i++)
			{
				int b1 = is.read();
				int b2 = is.read();

				outMeterBuffer[i] = (short) (b1 | (b2 << 8));
			}

			for (int i = 0; i < outBeatBuffer.length; i++)
			{
				int b1 = is.read();
				int b2 = is.read();

				outBeatBuffer[i] = (short) (b1 | (b2 << 8));
			}
		}

		catch (Exception e)
		{
			// Any failure, including a missing asset, only shows the message as a toast; the
			// buffers keep whatever was read before it.
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}

		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}

				catch (IOException e)
				{
				}
			}
		}
	}

	public boolean play(SoundType soundType)
	{
		// res stays false unless write reports that the whole half buffer was accepted; an error
		// code or a short count returns false.
		boolean res = false;

		// The first half of each buffer is the click: a beat's clicks then fit in the beat even at
		// 208 with four notes (75 + 3 x 50 ms of 288).
		switch (soundType)
		{
		case Accent:
			if (audioTrack.write(outAccentBuffer, 0,
					outAccentBuffer.length / 2) == outAccentBuffer.length / 2)
				res = true;

			break;

		case Meter:
			if (audioTrack.write(outMeterBuffer, 0, outMeterBuffer.length / 2) == outMeterBuffer.length / 2)
				res = true;

			break;

		case Beat:
			if (audioTrack.write(outBeatBuffer, 0, outBeatBuffer.length / 2) == outBeatBuffer.length / 2)
				res = true;

			break;
		}

		return res;
	}

	/**
	 * duration counts seconds, in units of the half-second buffer below; the caller's thread is
	 * held while the track is fed.
	 */
	public static boolean play(double frequency, int duration)
	{
		boolean result = true;

		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
				audioFormat);
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRate, channelConfig, audioFormat, bufferSize,
				AudioTrack.MODE_STREAM);

		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());

		audioTrack.play();

		float durationTime = 0.5f;

		// 22050 samples, which is half a second at 44100 Hz.
		int numSamples = (int) (sampleRate * durationTime);
		short samples[] = new short[numSamples];

		double double_phase = (2.0 * frequency) * Math.PI / sampleRate;
		// Second component at twice the frequency, used as a quiet overtone.
		double oct = 2.0 * (2.0 * frequency) * Math.PI / sampleRate;

		for (int i = 0; i < numSamples; i++)
		{
			// Linear fade from 1 at the first sample down to 1/22050 at the last, so each repeat
			// starts loud and decays.
			float alpha = (float) (numSamples - i) / numSamples;

			samples[i] = (short) (Short.MAX_VALUE * alpha * Math
					.sin(double_phase * i));
			// The overtone has amplitude 327 against Short.MAX_VALUE for the fundamental, and both
			// are scaled by the same fade.
			samples[i] += (short) (alpha * 327 * Math.sin(oct * i));
		}

		try
		{
			// Truncates to whole buffers: duration 3 gives 6 half-second writes, and 0 or less
			// writes nothing.
			int numTimes = (int) (duration / durationTime);

			for (int times = 0; times < numTimes; times++)
			{
				int audioLength = audioTrack.write(samples, 0, numSamples);

				// A short or failed write is logged and stops the repeats, and the method returns
				// false.
				if (audioLength != numSamples)
				{
					result = false;
					Log.println(Log.DEBUG, "ERROR", "Wave write error.");
					break;
				}
			}
		}

		finally
		{
			// The finally block stops and releases the track even when a write throws.
			audioTrack.stop();
			audioTrack.release();
		}

		return result;
	}
}
