package com.IxleRex;

/**
 * How a remote track is played: streamed, or downloaded first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
