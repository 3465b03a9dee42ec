// The start's screen capture (Android's part): what the system's screen-capture dialog hands back
// when the player allows it (the projection token in the result Intent, which
// MediaProjectionManager.getMediaProjection reads), and a MediaRecorder that writes its output file
// as Android's does (Robolectric's records the settings but writes nothing).
package example;

import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

public final class ScreenCapture {

    private ScreenCapture() {
    }

    /** The allowed dialog's answer: a valid projection that may capture video. */
    public static Intent grant() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (self, m, a) -> switch (m.getName()) {
                    case "asBinder" -> token;
                    case "isValid", "canProjectVideo" -> true;
                    case "applyVirtualDisplayFlags" -> a[0];
                    case "getTaskId" -> -1;
                    case "hashCode" -> System.identityHashCode(self);
                    case "equals" -> self == a[0];
                    case "toString" -> "MediaProjection token";
                    default -> m.getReturnType() == boolean.class ? false : null;
                });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /**
     * A recorder whose start creates the output file (an MP4 file-type box; frames are not drawn here)
     * and whose stop, like Android's, fails when no frame can have come in: no time passed since start.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private static final byte[] FTYP = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        private long startedAt;

        @Implementation
        @Override
        protected void stop() {
            if (SystemClock.uptimeMillis() == startedAt) {
                throw new RuntimeException("stop failed: no frame received");
            }
            super.stop();
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
            if (getOutputPath() == null) return;
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(FTYP);
            } catch (IOException e) {
                throw new IllegalStateException("recorder cannot write " + getOutputPath(), e);
            }
        }
    }
}
