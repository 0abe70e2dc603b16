package melvotra.util;

/**
 * A warning which {@link WarningReport} collects. Each warning gives one piece of information per
 * info type; an implementation also offers static getWarningInfoTypes() and
 * getWarningInfoDescriptions() (see {@link Warning}), which the report is built with.
 */
public interface IWarning {
	
	/**
	 * @param warningInfoType one of the implementation's info types
	 * @return the information of this warning for that type, used as report text and sort key.
	 */
	public Comparable getWarningInfo(int warningInfoType);
}
