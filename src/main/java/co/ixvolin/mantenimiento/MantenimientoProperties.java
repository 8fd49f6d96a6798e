/*
 * Pairs an integer client id with a client name; both are fixed at construction and exposed
 * through the two getters.
 */
package co.ixvolin.mantenimiento;

public class MantenimientoProperties {
	
	private Integer client_id;
	private String client_name;
	
	
	public MantenimientoProperties(Integer client_id, String client_name) {
		super();
		this.client_id = client_id;
		this.client_name = client_name;
		
	}


	public Integer getClientID() {
		return client_id;
	}


	public String getClientName() {
		return client_name;
	}

}
