/*
 * Empty abstract base that makes its subclasses Serializable.
 */
package image.decoder;

import java.io.Serializable;

public abstract class AbstractSerializable implements Serializable {
}
