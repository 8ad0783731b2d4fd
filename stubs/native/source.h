/*
 * Stand-in for the native engine (see README): the video source record that libpelvifen hands to
 * WebRTC's NativeCapturerObserver and that libpelvifenMedia's capturer natives update.
 */
#ifndef PELVIFEN_SOURCE_H
#define PELVIFEN_SOURCE_H

typedef struct VideoSource {
    int started;   /* last state the capturer reported */
} VideoSource;

#endif
