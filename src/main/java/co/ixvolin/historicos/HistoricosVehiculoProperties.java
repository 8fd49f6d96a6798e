package co.ixvolin.historicos;

import java.io.Serializable;

/**
 * One point of a vehicle's history: from the local HistoricoVehiculo table (6-argument
 * constructor: type, plate, ticket, position, heading) or from the animation response (no-arg
 * constructor and setters). Serializable because the animation list travels in a Bundle.
 */
public class HistoricosVehiculoProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tv;
    private String pl;
    private String tid;
    private double lat;
    private double lng;
    private float snt;
    private String hrs;
    private String speed;
    private String evento;

    public HistoricosVehiculoProperties() {
    }

    public HistoricosVehiculoProperties(String tv, String pl, String tid, double lat, double lng, float angle) {
        this.tv = tv;
        this.pl = pl;
        this.tid = tid;
        this.lat = lat;
        this.lng = lng;
        this.snt = angle;
    }

    public String getTV() {
        return tv;
    }

    public String getPl() {
        return pl;
    }

    public String getTID() {
        return tid;
    }

    public void setTID(String tid) {
        this.tid = tid;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /** Time of day of the point, e.g. "08:15:30". */
    public String getHrs() {
        return hrs;
    }

    public void setHrs(String hrs) {
        this.hrs = hrs;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /** Event name of the point. */
    public String getEvento() {
        return evento;
    }

    public void setEvento(String evento) {
        this.evento = evento;
    }

    /** Heading in degrees (the constructor's angle). */
    public float getSnt() {
        return snt;
    }

    public void setSnt(float snt) {
        this.snt = snt;
    }
}
