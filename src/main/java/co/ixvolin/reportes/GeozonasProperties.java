/*
 * Pairs a client's Integer id with its name; both are set by the constructor and only read through
 * getters.
 */
package co.ixvolin.reportes;

public class GeozonasProperties 
{
    private Integer client_id;
    private String client_name;

    public GeozonasProperties(Integer client_id, String client_name)
    {
        this.client_id = client_id;
        this.client_name = client_name;
    }

    public Integer getClientID()
    {
        return client_id;
    }
    public String getClientName()
    {
        return client_name;
    }
}
