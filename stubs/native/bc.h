/*
 * Stand-in for the broadcaster's native library (libvelbedex23), for development and tests: what
 * bc_rtmp.c (RTMP client, RTMPSession and RtmpC natives) and bc_media.c (NativeMediaRecorder and
 * ColorSpaceConv natives) share. Built with the machine's gcc; see bc_rtmp.c for the protocol.
 */
#ifndef BC_H
#define BC_H

#include <jni.h>
#include <stdint.h>

/*
 * Media of the running recorder, for the RTMP session that publishes. Frames are dropped unless
 * that session is published and broadcasting. H.264 comes in Annex-B (SPS/PPS give the sequence
 * header), AAC raw (a 2-byte buffer is the AudioSpecificConfig). Timestamps are milliseconds.
 */
void bc_publish_h264(const uint8_t *data, int len, int64_t ts_ms);
void bc_publish_aac(const uint8_t *data, int len, int64_t ts_ms);

#endif
