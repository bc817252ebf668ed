package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * How podcast and remote tracks are played: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
