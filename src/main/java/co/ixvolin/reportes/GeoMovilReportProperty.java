/*
 * Holds one report row as four strings read by GeoMovilReportAdapter: zone name, entry and exit
 * timestamps, and a duration in seconds. Only the seconds value tolerates null there; the adapter
 * trims the other three directly.
 */
package co.ixvolin.reportes;

public class GeoMovilReportProperty 
{
	private String NombreGeozona,FHEntrada,FHSalida,Segundos;

	public GeoMovilReportProperty(String nombregeozonas, String fhentrada,String fhsalida,String segundos)
	{
	  this.NombreGeozona = nombregeozonas;
	  this.FHEntrada = fhentrada;
	  this.FHSalida = fhsalida;
	  this.Segundos=segundos;
	}
	
	public String getNombreGeozona() 
	{
		return this.NombreGeozona;
	}
	
	public String getFHEntrada() 
	{
		return this.FHEntrada;
	}
	
	public String getFHSalida() 
	{
		return this.FHSalida;
	}
	
	public String getSegundos() 
	{
		return this.Segundos;
	}
}
