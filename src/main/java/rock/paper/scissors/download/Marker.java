/*
 * Declares no members; implementing it only adds this type to a class.
 */
package rock.paper.scissors.download;

public interface Marker {
}
