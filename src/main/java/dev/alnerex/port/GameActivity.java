/*
 * Declares GameActivity as a TtydActivity that adds nothing of its own.
 */
package dev.alnerex.port;

public class GameActivity extends TtydActivity {}
