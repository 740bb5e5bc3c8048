package com.valvaLin;

/** How AudioService plays a track: STREAM plays it from its URL as it arrives. */
public enum PlayerType { STREAM }
