/*
 * Estimates how long an occupant needs to cover a distance inside a room on the way to an exit.
 * QueueSizes bases the estimate on the occupant's place in that exit's queue. getLocalPathTime
 * gets that place from the path estimates and passes it to the SFPE formula.
 * getLocalPathTimeSteering is another formula that uses the measured speeds of queued occupants.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;

import java.io.Serializable;
import java.util.Random;

public abstract class LocalPathEstimate implements Serializable
{
	/**
	 * Gets the estimate of time taken to traverse the specified distance in the
	 * specified room at the current time.
	 */
	public abstract double getLocalPathTime( KB kb, OccAgent occdat,
			ANode room, WingedEdge exit, double dist, double time_est );

	/**
	 * Use the fact that queuing is local when estimating the local path time.
	 * Use in conjunction with {@link Estimate#getQueuePosition}.
	 */
	public static class QueueSizes extends LocalPathEstimate
	{
		private final long serialVersionUID = 1L;

		public QueueSizes()
		{
		}

		private static final int MAX_SAMPLE_VELS = 10;

		@Override
		public double getLocalPathTime( KB kb, OccAgent occdat,
				ANode room, WingedEdge exit, double dist, double time_est )
		{
				occdat.getOcc();
				int pos = kb.getPathEstimates().getQueuePosition( room, exit, occdat, dist );
				if( pos < 0 )
				{
					// A negative position is decoded as -pos-1, so -1 becomes 0 and -3 becomes 2.
					// After that it is used as the count of queue entries ahead.
					pos = -pos - 1;
				}
				return getLocalPathTimeSFPE( kb, occdat, room, exit, dist, time_est, pos );
		}

		/**
		 * Averages the speed of the first queuePos entries. Past ten entries, it sums ten random
		 * picks from indices 0 to queuePos-1, which may repeat. Seed 0 makes every call pick the
		 * same indices. The sum is then divided by ten, so queuePos 25 still divides by 10.
		 */
		private static double getAvgVel( Estimate.OccQueue q, int queuePos )
		{
			double vel = 0;
			if( queuePos > MAX_SAMPLE_VELS )
			{
				// Sample a fixed number of queue entries deterministically.
				Random rand = new Random( 0 );
				for( int i = 0; i < MAX_SAMPLE_VELS; i++ )
				{
					vel += q.get( rand.nextInt( queuePos ) ).occ.getVel().length();
				}
			}
			else
			{
				for( int i = 0; i < queuePos; i++ )
				{
					vel += q.get( i ).occ.getVel().length();
				}
			}
			return vel / Math.min( queuePos, MAX_SAMPLE_VELS );
		}

		public double getLocalPathTimeSFPE( KB kb, OccAgent occdat,
				ANode room, WingedEdge exit, double dist, double time_est, int queuePos )
		{
			Occupant occ = occdat.getOcc();

			// Occupants per unit area, for example 20 occupants in 40 area give 0.5, which sets
			// how much the open-space speed factor slows walking.
			double room_density = room.getNumOccupants() / room.getArea();
			double velFactor = KnownFuncs.velFactorOpen(
					kb.getParams().sfpe_vel_factor_min, room_density );

			double tManyOnly = dist / (occ.maxVel * velFactor);
			double tQueue = 0;
			if( exit != null )
			{
				// TODO: Door width excludes agent occdat.radius at edge points.
				double doorWidth = exit.base.n1.p.distance( exit.base.n2.p ) - 0.3;
				double Jd = KnownFuncs.doorSpecificFlow( kb.getParams(), 1.88 );
				// Time assuming we're not moving.
				tQueue = queuePos / (Jd * doorWidth);
			}
			// Whichever bound is slower governs. With a null exit only the walking time counts.
			return Math.max( tQueue, tManyOnly );
		}

		/**
		 * Sums three legs: the distance up to the back of this room's queue at max speed, the
		 * queue distance at the queue's average speed, and the queue on the other side of the door
		 * at its speed. Speeds are floored at 0.1% of maxVel so no denominator reaches zero.
		 */
		public double getLocalPathTimeSteering( KB kb, OccAgent occdat,
				ANode room, WingedEdge exit, double dist, double time_est, int queuePos )
		{
			double maxVel = occdat.getMaxVel( kb );

			double avgVel = maxVel;
			double queueDist = 0;
			if( queuePos > 0 )
			{
				Estimate.OccQueue q = kb.getPathEstimates().getQueue( room, exit );

				double queueVel = getAvgVel( q, queuePos );
				if( queueVel < avgVel )
				{
					avgVel = queueVel;
				}
				// The entry just ahead of this occupant gives the distance already taken up by the
				// queue.
				queueDist = q.get( queuePos - 1 ).dist;
			}
			double exitAvgVel = maxVel;
			double exitQueueDist = 0;
			DoorQueue doorQueue = exit.data.node.doorQueue;
			// Picks the room on the far side of the exit's door.
			ANode room2 = (doorQueue.getR1() == room) ? doorQueue.getR2() : doorQueue.getR1();
			if( room2 != null )
			{
				Estimate.OccQueue q = kb.getPathEstimates().getQueue( room2, exit );
				if( q != null )
				{
					double queueVel = getAvgVel( q, q.size() );
					if( queueVel < exitAvgVel )
					{
						exitAvgVel = queueVel;
					}
					exitQueueDist = q.get( q.size() - 1 ).dist;
				}
			}

			double dt = (dist - queueDist) / maxVel + (queueDist / Math
					.max( avgVel, maxVel * 0.001 ))
					+ exitQueueDist / Math.max( exitAvgVel, maxVel * 0.001 );

			return dt;
		}
	}

	/**
	 * A partial path reports only its local stretch. Any other path reports its full length.
	 */
	public static double getLocalPathLength( Path p )
	{
		if( p instanceof PartialPath )
			return ((PartialPath)p).getLocalDist();

		return p.length();
	}
}
