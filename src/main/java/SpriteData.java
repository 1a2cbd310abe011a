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
     * 精灵模板ID
     * Sprite template ID
     */
    public short spriteId;

    /**
     * 帧开始索引
     * Frame start index
     */
    public short frameStart;

    /**
     * 帧数量
     * Frame count
     */
    public short frameCount;

    /**
     * 优先级
     * Priority
     */
    public byte priority;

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
     * 精灵宽度
     * Sprite width
     */
    public short width;

    /**
     * 精灵高度
     * Sprite height
     */
    public short height;

    /**
     * 宽度偏移
     * Width offset
     */
    public short offsetX;

    /**
     * 高度偏移
     * Height offset
     */
    public short offsetY;

    /**
     * 碰撞掩码
     * Hit mask
     */
    public short hitMask;

    /**
     * 颜色A
     * Color A
     */
    public byte colorA;

    /**
     * 颜色B
     * Color B
     */
    public byte colorB;

    /**
     * 时间A
     * Time A
     */
    public int timeA;

    /**
     * 时间B
     * Time B
     */
    public int timeB;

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
     * X缩放
     * X scale
     */
    public short scaleX;

    /**
     * Y缩放
     * Y scale
     */
    public short scaleY;

    /**
     * 旋转角度
     * Rotation angle
     */
    public short rotation;

    /**
     * 透明度
     * Alpha
     */
    public short alpha;

    /**
     * 图层
     * Layer
     */
    public short layer;

    /**
     * 角度
     * Angle
     */
    public short angle;

    /**
     * 速度
     * Speed
     */
    public short speed;

    /**
     * 精灵缓冲区引用
     * Sprite buffer reference
     */
    public Buffer spriteRef;

    /**
     * 从实例属性创建精灵缓冲区
     * Create Buffer from instance properties
     */
    public final Buffer createSprite() {
        // Creates a new buffer on every call; it does not reuse spriteRef.
        Buffer sprite = new Buffer(frameCount);
        sprite.spriteId = spriteId;
        sprite.frameStart = frameStart;
        sprite.loopMode = loopMode;
        sprite.pad = pad;
        // The frame index is set only when the buffer reports frames, so an empty sprite keeps the
        // Buffer default.
        if (sprite.frameCount() > 0) {
            sprite.frameIndex = 0;
        }
        // Priority is applied last, after the frame fields are set, since setPriority may depend
        // on them.
        sprite.setPriority(priority);
        return sprite;
    }
}
