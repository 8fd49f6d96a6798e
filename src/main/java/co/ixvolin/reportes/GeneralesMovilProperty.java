/*
 * Holds an Integer id and two strings set once in the constructor. There are no setters, so the
 * three getters always return the constructor's values.
 */
package co.ixvolin.reportes;

public class GeneralesMovilProperty {

	private Integer	movil_id;
	private String	movil_name;
	private String	movil_ni;
	
	public GeneralesMovilProperty(Integer movil_id, String movil_name, String movil_ni){
		
		this.movil_id 		= movil_id;
		this.movil_name 	= movil_name;
		this.movil_ni 		= movil_ni;
	
	}
	
	public Integer getMovilID() { return this.movil_id; }
	
	public String getMovilName() { return this.movil_name; }
	
	public String getMovilNI() { return this.movil_ni; }

}
