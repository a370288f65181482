package com.norrotec.rplayer.activities;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's decoders (a stand-in, the host's part only): Robolectric, the host here, has no media codecs, so this
 * application, which Robolectric runs in place of the manifest's MyApplication for the tests and the start alike
 * (the "Test" name beside it), registers decoders for what the replacement server serves before the app starts.
 * Robolectric drops them after every test; each test's application registers them again.
 * <ul>
 * <li>AAC: each AAC frame gives a frame's length of silent 16-bit PCM (1024 samples a channel), so the audio clock
 * runs at the stream's pace.</li>
 * <li>H.264 (Baseline and High profiles up to level 4.1, up to 1920x1080): frames pass through. The player view's
 * SurfaceView never gets a surface under Robolectric; the decoder says it supports a detached one, so the player
 * runs it without one and skips each frame at its time, as a device does with no surface.</li>
 * </ul>
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        registerDecoders();
        super.onCreate();
    }

    private static void registerDecoders() {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        addDecoder("host.aac.decoder", CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac),
                new SilentAac(), 8192, 1024 * 8 * 2);

        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        avc.setFeatureEnabled(CodecCapabilities.FEATURE_DetachedSurface, true);
        addDecoder("host.avc.decoder", CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setProfileLevels(new CodecProfileLevel[]{profileLevel(CodecProfileLevel.AVCProfileBaseline),
                        profileLevel(CodecProfileLevel.AVCProfileHigh)})
                .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}),
                (in, out) -> out.put(in), 65536, 65536);
    }

    private static void addDecoder(String name, CodecCapabilitiesBuilder capabilities, ShadowMediaCodec.CodecConfig.Codec codec,
            int inputSize, int outputSize) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(inputSize, outputSize, codec));
    }

    private static CodecProfileLevel profileLevel(int profile) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        level.level = CodecProfileLevel.AVCLevel41;
        return level;
    }

    /** AAC in, silence out: 1024 samples a channel of 16-bit PCM for each AAC frame (none for the end of stream). */
    private static final class SilentAac implements ShadowMediaCodec.CodecConfig.Codec {
        private volatile int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) out.put(new byte[1024 * channels * 2]);
        }
    }
}
