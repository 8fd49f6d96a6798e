/*
 * Holds one record row, built from the five stored columns, for the list adapter; its getters
 * return the values as given, and getFecha returns fec.
 */
package co.ixvolin.mantenimiento;

public class MantenimientoMovilDtlProperties {
	
	private String RID;
	private String desc;
	private String ley;
	private String odo;
	private String fec;
	
	
	/**
	 * The arguments are stored as given, with no check for null or format.
	 */
	public MantenimientoMovilDtlProperties(String RID, String desc, String ley, String odo, String fec) {
		super();
		this.RID = RID;
		this.desc = desc;
		this.ley = ley;
		this.odo = odo;
		this.fec = fec;
		
	}


	public String getRID() {
		return RID;
	}


	public String getDesc() {
		return desc;
	}


	public String getLey() {
		return ley;
	}


	public String getOdo() {
		return odo;
	}


	public String getFecha() {
		return fec;
	}
}
