/*
 * Immutable holder for one vehicle row: id, name, NI, FhE, Col and Info. It is built from the
 * database cursor in getMovilList and read by SeguimentClientAdapter for display and by selectItem
 * for navigation. Col holds a hex color without its '#'.
 */
package co.ixvolin.seguimient;

public class SeguimentMovilProperties {
    private Integer movil_id;
    private String movil_name,movil_ni,FhE,Col,Info;

    public SeguimentMovilProperties(Integer movil_id, String movil_name,
                                    String movil_ni, String FhE, String Col, String Info) {
        this.movil_id = movil_id;
        this.movil_name = movil_name;
        this.movil_ni = movil_ni;
        this.FhE = FhE;
        this.Col = Col;
        this.Info = Info;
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

    public String getMovilFhE() {return FhE; }

    public String getMovilCol() {
        return Col;
    }

    public String getMovilInfo() {
        return Info;
    }
}
