/*
 * An empty final class, declaring nothing.
 */
package rock.paper.scissors.download;

public final class TaskQueue {
}
