package app.meter;

/**
 * Empty helper type, has no members
 */
final class LevelMeterHelper {}
