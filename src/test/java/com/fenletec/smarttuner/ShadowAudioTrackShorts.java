package com.fenletec.smarttuner;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The speaker stand-in, named for every run in robolectric.properties: Robolectric 4.18.1's
 * ShadowAudioTrack takes byte writes only, so AudioTrack.write(short[]) wrote nothing. The shorts
 * go on as little-endian bytes, to the audio data listeners.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack
{
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking)
    {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        return native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking) / 2;
    }
}
