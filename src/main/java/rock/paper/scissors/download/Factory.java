/*
 * One method, create, returning an Object.
 */
package rock.paper.scissors.download;

public interface Factory {
    Object create();
}
