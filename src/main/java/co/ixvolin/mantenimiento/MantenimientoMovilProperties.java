/*
 * Holds an integer id, a name and a movil_ni string for one entry; the values are set only through
 * the constructor and read through the three getters.
 */
package co.ixvolin.mantenimiento;

public class MantenimientoMovilProperties {
	
	private Integer movil_id;
	private String movil_name;
	private String movil_ni;
	
	public MantenimientoMovilProperties(Integer movil_id, String movil_name, String movil_ni) {
		super();
		this.movil_id = movil_id;
		this.movil_name = movil_name;
		this.movil_ni = movil_ni;
	}


	public Integer getMovilID() {
		return movil_id;
	}


	public String getMovilName() {
		return movil_name;
	}
	
	
	public String getMovilNI() {
		return movil_ni;
	}


}
