package com.alnolix.de.jlog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Saves the level of a logger when created; restore() puts it back.
 */
public class LevelRestorer
{
    private final Logger logger_;
    private final Level level_;

    public LevelRestorer(Logger logger)
    {
        logger_ = logger;
        level_ = logger.getLevel();
    }

    public void restore()
    {
        logger_.setLevel(level_);
    }
}
