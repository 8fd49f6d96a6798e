/*
 * Holds one alarm record as read back from the local database. Its seven values are set once in
 * the constructor and exposed only through getters, with no setters.
 */
package co.ixvolin.alarmas;

public class AlarmasMovilDtlProperties {

	private String NE;
	private String Info;
	private String Data;
	private String FHS;
	private String FHE;
	private Double lat;
	private Double lon;
	
	/**
	 * Parameters arrive in cursor column order, with fhs before fhe, and getAlarmasDetail passes
	 * them in that same order.
	 */
	public AlarmasMovilDtlProperties(String info,String data,Double lat,Double lon,String ne,String fhs,
			String fhe) {
        this.Info = info;
        this.Data = data;
        this.lat = lat;
        this.lon = lon;
        this.NE = ne;
        this.FHS = fhs;
        this.FHE = fhe;
	}
	
	/*** Gettig movil info **/
	public String getInfo() {
        return this.Info;
	}
	
	/*** Gettig movil data **/
	public String getData() {
        return this.Data;
	}
	
	/***** Getting movil latitude ***/
	public Double getLatitude(){
		return this.lat;
	}
	
	/***** Getting movil longitude ***/
	public Double getLongitude(){
		return this.lon;
	}
	
	/*** Getting NE **/
	public String getNE() {
        return this.NE;
	}
	
	/*** Getting FHS **/
	public String getFHS() {
        return this.FHS;
	}
	
	/*** Getting FHE **/
	public String getFHE() {
        return this.FHE;
	}
}
