package merlin.data.egress.elevators;

import java.io.Serializable;

/**
 * How long an elevator car takes to travel a distance and to open and close its doors. Values are
 * SI: meters, seconds.
 */
public interface ITimingModel extends Serializable
{
	/** The model new elevators get. */
	public static final ITimingModel DEF_MODEL = new AccelModel(1.0, 2.5, 3.0, 3.0);

	/**
	 * @param dist distance travelled, in meters
	 * @return travel time in seconds
	 */
	public double getTime(double dist);

	/**
	 * @return the door open and close times, in seconds, in that order
	 */
	public double[] getOpenCloseTimes();

	/** Base holding the door times. */
	public static abstract class AModel implements ITimingModel
	{
		static final long serialVersionUID = 1L;

		public final double openDoorTime;
		public final double closeDoorTime;

		protected AModel(double openDoorTime, double closeDoorTime)
		{
			this.openDoorTime = openDoorTime;
			this.closeDoorTime = closeDoorTime;
		}

		public double[] getOpenCloseTimes()
		{ return new double[] { openDoorTime, closeDoorTime }; }
	}

	/** The car moves at a constant velocity the whole way. */
	public static class VelModel extends AModel
	{
		static final long serialVersionUID = 1L;

		public final double vel;

		public VelModel(double vel, double openDoorTime, double closeDoorTime)
		{
			super(openDoorTime, closeDoorTime);
			this.vel = vel;
		}

		public double getTime(double dist)
		{ return Math.abs(dist) / vel; }
	}

	/**
	 * The car speeds up and slows down at a constant acceleration, up to a maximum velocity.
	 */
	public static class AccelModel extends AModel
	{
		static final long serialVersionUID = 1L;

		public final double accel;
		public final double maxVel;

		public AccelModel(double accel, double maxVel, double openDoorTime, double closeDoorTime)
		{
			super(openDoorTime, closeDoorTime);
			this.accel = accel;
			this.maxVel = maxVel;
		}

		/**
		 * With DEF_MODEL (accel 1, maxVel 2.5), rampDist is 6.25 m. A 4 m trip takes 2 * sqrt(4) =
		 * 4 s, and a 10 m trip takes 10 / 2.5 + 2.5 = 6.5 s.
		 */
		public double getTime(double dist)
		{
			dist = Math.abs(dist);
			// Speeding up to maxVel and slowing down again covers maxVel^2/accel; a shorter trip
			// never reaches maxVel.
			double rampDist = maxVel * maxVel / accel;
			// The two formulas meet at rampDist: at 6.25 m both give 5 s, so the time has no jump
			// there.
			if (dist < rampDist)
				return 2.0 * Math.sqrt(dist / accel);
			return dist / maxVel + maxVel / accel;
		}
	}
}
