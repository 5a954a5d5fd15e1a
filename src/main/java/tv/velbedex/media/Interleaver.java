/*
 * Merges audio and video frames into timestamp order before passing them to a NativeMediaRecorder.
 * Video frames are only queued, and each posted audio frame drives the flush. Both methods lock
 * the instance, so threads feeding audio and video share the queues safely.
 */
package tv.velbedex.media;

import android.util.Pair;

import java.util.LinkedList;

import tv.velbedex.android.client.NativeMediaRecorder;

public class Interleaver {
    private LinkedList<Pair<byte[],Long>> audioFrameList = new LinkedList();
    private LinkedList<Pair<byte[],Long>> videoFrameList = new LinkedList();
    private NativeMediaRecorder recorder = null;

    public Interleaver( final NativeMediaRecorder nativeMediaRecorder ) {
        recorder = nativeMediaRecorder;
    }

    public synchronized void postAudioFrame( final byte[] frame, final long ts) {
        audioFrameList.add( new Pair(frame, ts) );

        Pair<byte[],Long> vp = videoFrameList.peek();

        if ( vp != null ) {
            Pair<byte[],Long> ap = audioFrameList.peek();
            // Sends queued audio that is older than the oldest queued video frame.
            while ( ( ap != null) && ( ap.second < vp.second ) ) {
                recorder.postAACFrame( ap.first, ap.first.length, ap.second );
                audioFrameList.poll();
                ap = audioFrameList.peek();
            }

            // At most one video frame is released per call. For example, with video at 100 and
            // audio at 90 and 110 queued, audio 90 is sent, then video 100, and audio 110 stays
            // queued.
            if ( ( ap != null ) && ( ap.second >= vp.second ) ) {
                recorder.postH264Frame( vp.first, vp.first.length, vp.second );
                videoFrameList.poll();
            }
        }
    }

    public synchronized void postVideoFrame( final byte[] frame, final long ts ) {
        videoFrameList.add( new Pair( frame, ts ) );
    }
}
