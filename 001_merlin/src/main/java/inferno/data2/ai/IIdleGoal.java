package inferno.data2.ai;

/**
 * Marks goals during which the agent stays where it is (waiting) instead of heading somewhere;
 * OccAgent.isIdle tests for it.
 */
public interface IIdleGoal extends IGoal
{
}
