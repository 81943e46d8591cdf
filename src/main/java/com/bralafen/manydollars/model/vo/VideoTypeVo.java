/*
 * Empty serializable value type; it declares no fields or behaviour of its own.
 */
package com.bralafen.manydollars.model.vo;

import java.io.Serializable;

public class VideoTypeVo implements Serializable {
}
