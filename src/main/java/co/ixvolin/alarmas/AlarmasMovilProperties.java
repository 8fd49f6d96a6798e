/*
 * Holds a movil's integer id, its name and its NI string. All three are set once in the
 * constructor and read afterwards only through the three getters.
 */
package co.ixvolin.alarmas;

public class AlarmasMovilProperties{

	private Integer movil_id;
	private String movil_name;
	private String movil_ni;
	
	public AlarmasMovilProperties(Integer movilid,String movilname,String movilni) {
        this.movil_id = movilid;
        this.movil_name = movilname;
        this.movil_ni = movilni;
	}
	
	/*** Gettig movil ID **/
	public Integer getMovilID() {
        return this.movil_id;
	}
	
	/*** Gettig movil name **/
	public String getMovilName() {
        return this.movil_name;
	}
	
	/*** Getting movil NI **/
	public String getMovilNI() {
        return this.movil_ni;
	}
}
