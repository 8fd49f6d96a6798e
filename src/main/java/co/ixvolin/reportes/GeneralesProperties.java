/*
 * Pairs an Integer id with a name, both set once in the constructor and read only through the two
 * getters.
 */
package co.ixvolin.reportes;

public class GeneralesProperties {

	private Integer	client_id;
	private String	client_name;
	
	public GeneralesProperties(Integer client_id, String client_name){
		
		this.client_id 		= client_id;
		this.client_name 	= client_name;
	
	}
	
	public Integer getClientID() { return this.client_id; }
	
	public String getClientName() { return this.client_name; }

}
