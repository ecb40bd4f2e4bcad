package com.dorvivia.IslamicDuaMp3;

/**
 * What a player can be asked whether it supports.
 */
public interface PlayerCommands {

    enum Command { SEEK_TO }

    boolean supports(Command command);
}
