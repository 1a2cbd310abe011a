/**
 * 精灵运行时数据
 * Sprite runtime data
 * 存储精灵的状态和参数
 * Stores sprite state and parameters
 */
public final class SpriteData {

    /**
     * 类型
     * Type
     */
    public byte type;

    /**
     * 标志
     * Flags
     */
    public byte flags;

    /**
     * 出生X坐标
     * Spawn x (px)
     */
    public short spawnX;

    /**
     * 出生Y坐标
     * Spawn y (px)
     */
    public short spawnY;

    /**
     * 精灵集
     * Sprite set id of the buffer
     */
    public short spriteSet;

    /**
     * 翻转
     * Flip: 1 mirrors the sprite
     */
    public byte flip;

    /**
     * 循环模式
     * Loop mode
     */
    public byte loopMode;

    /**
     * 复制到精灵缓冲区的值
     * Value copied into the sprite buffer
     */
    public byte pad;

    /**
     * 路径偏移
     * Path offset
     */
    public short pathOffset;

    /**
     * 精灵高度
     * Sprite height
     */
    public short height;

    /**
     * 路径起点
     * Path start node, or -1
     */
    public short pathStart;

    /**
     * 动作
     * Action animation or script, or -1
     */
    public short action;

    /**
     * 警戒标志
     * Alert flag
     */
    public short alertFlag;

    /**
     * 属性行
     * Stats row
     */
    public byte stats;

    /**
     * 状态
     * State
     */
    public byte state;

    /**
     * X速度
     * X velocity
     */
    public int velX;

    /**
     * Y速度
     * Y velocity
     */
    public int velY;

    /**
     * X坐标
     * X coordinate
     */
    public int posX;

    /**
     * Y坐标
     * Y coordinate
     */
    public int posY;

    /**
     * 计时器
     * Timer
     */
    public short timer;

    /**
     * 冷却
     * Cooldown
     */
    public short cooldown;

    /**
     * 区域
     * Area index, or -1
     */
    public short area;

    /**
     * 装填
     * Reload
     */
    public short reload;

    /**
     * 生命
     * Health
     */
    public short health;

    /**
     * 路径节点
     * Path node
     */
    public short pathNode;

    /**
     * 触发区域
     * Trigger area, or -1
     */
    public short triggerArea;

    /**
     * 精灵
     * Sprite
     */
    public Buffer sprite;

    /**
     * 从实例属性创建精灵缓冲区
     * Create Buffer from instance properties
     */
    public final Buffer createSprite() {
        // Creates a new buffer on every call; it does not reuse sprite.
        Buffer sprite = new Buffer(spriteSet);
        sprite.posX = spawnX;
        sprite.posY = spawnY;
        sprite.loopMode = loopMode;
        sprite.pad = pad;
        // The frame index is set only when the buffer reports frames, so an empty sprite keeps the
        // Buffer default.
        if (sprite.frameCount() > 0) {
            sprite.frameIndex = 0;
        }
        // Flip is applied last, after the frame fields are set.
        sprite.setFlip(flip);
        return sprite;
    }
}
