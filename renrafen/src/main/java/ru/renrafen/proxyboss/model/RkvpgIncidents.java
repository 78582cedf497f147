/*
 * Holds two int values, for exceeded height and exceeded width, and ignores unknown JSON
 * properties when reading. One factory returns both values at zero; the other stores the values it
 * is given.
 */
package ru.renrafen.proxyboss.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class RkvpgIncidents {

    private int heightExceeded;
    private int widthExceeded;

    /**
     * Sets both values to 0, which equals the int defaults of a new instance.
     */
    public static RkvpgIncidents getNotIncidentInstance() {
        RkvpgIncidents rkvpgIncidents = new RkvpgIncidents();
        rkvpgIncidents.setHeightExceeded(0);
        rkvpgIncidents.setWidthExceeded(0);
        return rkvpgIncidents;
    }

    /**
     * Stores the values without checks, so negatives or any other int are kept exactly as passed.
     */
    public static RkvpgIncidents getInstance(int heightExceeded, int widthExceeded) {
        RkvpgIncidents rkvpgIncidents = new RkvpgIncidents();
        rkvpgIncidents.setHeightExceeded(heightExceeded);
        rkvpgIncidents.setWidthExceeded(widthExceeded);
        return rkvpgIncidents;
    }

}
