/*
 * Holds one vehicle row read back by HistoricosClientDetail.getMovilList: its id, name and NI
 * value, fixed at construction, for the adapter and the history view.
 */
package co.ixvolin.historicos;

public class HistoricosMovilProperties {
    private String movil_name;
    private String movil_ni;
    private Integer movil_id;

    public HistoricosMovilProperties(Integer mid, String mp, String mvni) {
        movil_id = mid;
        movil_name = mp;
        movil_ni = mvni;
    }

    public Integer getMovilID() {
        return movil_id;
    }

    public String getMovilName() {
        return movil_name;
    }

    public String getMovilNI() {
        return movil_ni;
    }
}
