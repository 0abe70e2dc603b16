package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/*
 * Compares this note with a previous note to tell whether the agent
 * is making progress.
 */
public interface IProgressNote
{
   /**
    * Called on the newer note with the earlier one, and returns true if the agent advanced in
    * between.
    */
   boolean isMakingProgress( KB kb, OccAgent agent, IProgressNote prevProgress );
}
