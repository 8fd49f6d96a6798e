/*
 * Pairs a client's integer id with its name. Both are fixed by the constructor and exposed
 * read-only through two getters.
 */
package co.ixvolin.alarmas;

public class AlarmasProperties {

	private Integer client_id;
	private String client_name;

	public AlarmasProperties(Integer clientid,String clientname) {
        this.client_id = clientid;
        this.client_name = clientname;
	}
	/*** Gettig Client ID **/
	public Integer getClientID() {
        return this.client_id;
	}
	
	/*** Gettig Client name **/
	public String getClientName() {
        return this.client_name;
	}
	
}
