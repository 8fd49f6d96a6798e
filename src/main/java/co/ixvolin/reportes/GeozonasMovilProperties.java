/*
 * Holds one vehicle entry for the geozone reports: an Integer id, a name and a third string, all
 * set once by the constructor and only read through getters.
 */
package co.ixvolin.reportes;

public class GeozonasMovilProperties 
{
	private Integer movil_id;
    private String movil_name;
    private String movil_ni;

    //properties for Geozonas Movil
    public GeozonasMovilProperties(Integer movil_id, String movil_name, String movil_ni)
    {
        this.movil_id = movil_id;
        this.movil_name = movil_name;
        this.movil_ni = movil_ni;
    }

    public Integer getMovilID()
    {
        return movil_id;
    }
    public String getMovilName()
    {
        return movil_name;
    }
    public String getMovilNI()
    {
        return movil_ni;
    }
}
