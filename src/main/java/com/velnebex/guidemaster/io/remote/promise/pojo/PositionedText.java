/*
 * Stores a text with its posX and posY, through a plain int constructor or the annotated one
 * Jackson uses.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 一段文字及其坐标位置. <br>
 */
public final class PositionedText extends BasePojo {
    public Integer posX;
    public Integer posY;
    public String text;

    /**
     * With int arguments, as in new PositionedText(3, 7, "a"), Java picks this overload before
     * trying boxing, so no checked exception is declared and checkMissing is skipped; a null
     * position selects the Integer overload instead.
     */
    public PositionedText(int posX, int posY, String text) {
        this.posX = posX;
        this.posY = posY;
        this.text = text;
    }

    public PositionedText(@JsonProperty("posX") Integer posX, @JsonProperty("posY") Integer posY, @JsonProperty("text") String text) throws IllegalAccessException, JsonException {
        this.posX = posX;
        this.posY = posY;
        this.text = text;
        checkMissing();
    }
}
