/*
 * Holds one client row, an id and a name, as read from the database cursor.
 */
package co.ixvolin.seguimient;

public class SeguimientProperties {
	
	private Integer client_id;
	private String client_name;
	
	public SeguimientProperties(Integer client_id, String client_name){
		this.client_id = client_id;
		this.client_name = client_name;
	}

	public Integer getClientID() {return client_id;}
	public String getClientName() {return client_name;}
}
