/*
 * Holds one client's id and name, fixed at construction; HistoricosAdapter shows the name,
 * trimmed, as a list row.
 */
package co.ixvolin.historicos;

public class HistoricosProperties {
    private String client_name;
    private Integer client_id;

    public HistoricosProperties(Integer cid, String cp) {
        client_id = cid;
        client_name = cp;
    }

    public Integer getClientID() {
        return client_id;
    }

    public String getClientName() {
        return client_name;
    }
}
