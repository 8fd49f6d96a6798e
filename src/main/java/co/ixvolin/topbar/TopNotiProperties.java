/*
 * Holds the data for one notification row. The constructor sets all nine fields and each getter
 * returns its field unchanged, with no setters to change it later.
 */
package co.ixvolin.topbar;

public class TopNotiProperties {
	private String Info;
	private String Data;
	private Double lat;
	private Double lon;
	private String NE;
	private String FHS;
	private String FHE;
	private String Clnt;
	private String PL;



	public TopNotiProperties(String Info, String Data, Double lat, Double lon, String NE, String FHS, String FHE, String Clnt, String PL ) {
		this.Info = Info;
		this.Data = Data;
		this.lat = lat;
		this.lon = lon;
		this.NE = NE;
		this.FHS = FHS;
		this.FHE = FHE;
		this.Clnt = Clnt;
		this.PL = PL;


	}//end constructor

	public String getInfo(){ return Info; }
	public String getData(){ return Data; }
	public Double getLatitude(){ return lat; }
	public Double getLongitude(){ return lon; }
	public String getNE(){ return NE; }
	/**
	 * TopNotiAdapter reads this value and expects yyyy-MM-dd, a T or a space, then HH:mm:ss.
	 */
	public String getFHS(){ return FHS; }
	public String getFHE(){ return FHE; }
	public String getClnt(){ return Clnt; }
	public String getPL(){ return PL; }

}//end Properties
