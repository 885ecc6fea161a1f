/*
 * Holds one tournament entry as final fields set once by the constructor; the adapter shown reads
 * only rank, name, carromId and country.
 */
package app.ai.lab.bitaimplus.SupportClass.Model;

/** One tournament entry, as listed by rank. */
public class TournamentMember {
    public final String name;
    public final String email;
    public final String carromId;
    public final String country;
    public final String photo;
    public final String status;
    /**
     * Shown by the adapter as "#" followed by the number.
     */
    public final int rank;

    public TournamentMember(String name, String email, String carromId, String country, String photo, String status, int rank) {
        this.name = name;
        this.email = email;
        this.carromId = carromId;
        this.country = country;
        this.photo = photo;
        this.status = status;
        this.rank = rank;
    }
}
