/*
 * Plain holder of a game id and name; it neither extends BasePojo nor uses Jackson annotations,
 * and a fresh instance has gameId 0 and gameName null.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

/**
 * 游戏摘要信息. <br>
 *
 * 包括游戏ID和名字
 */
public final class GameSummary{

    int gameId;
    String gameName;

    public final int getGameId() {
        return gameId;
    }

    public final String getGameName() {
        return gameName;
    }

    public final void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public final void setGameName(String gameName) {
        this.gameName = gameName;
    }
}
