/*
 * Lists named calibration items, each pairing an offset number with the boxed type its value is
 * stored as, either Float or Short. CalData reads these constants in declaration order to match
 * them to positions in its input array.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

/**
 * Reordering, adding or removing constants shifts which array entry CalData stores under each
 * name, so the arrays it receives must follow this order.
 */
public enum CalItem {
    fx_m(76, Float.class),
    fy_m(80, Float.class),
    fx_s(124, Float.class),
    fy_s(128, Float.class),
    cx_m(84, Float.class),
    cy_m(88, Float.class),
    cx_s(132, Float.class),
    cy_s(136, Float.class),
    cx2_m(280, Short.class),
    cy2_m(282, Short.class),
    cx2_s(288, Short.class),
    cy2_s(290, Short.class),
    sx(220, Float.class),
    sy(224, Float.class),
    rx(184, Float.class),
    ry(188, Float.class),
    rz(192, Float.class),
    rvx(172, Float.class),
    rvy(176, Float.class),
    rvz(180, Float.class),
    tx(196, Float.class),
    ty(200, Float.class),
    tz(204, Float.class),
    tx2(304, Float.class),
    ty2(308, Float.class),
    tz2(312, Float.class),
    /**
     * mx and px share offset 670, and my and py share offset 672. Each pair therefore refers to
     * the same position with the same type.
     */
    mx(670, Short.class),
    my(672, Short.class),
    px(670, Short.class),
    py(672, Short.class),
    m_sz_h(116, Float.class),
    m_sz_v(120, Float.class),
    s_sz_h(164, Float.class),
    s_sz_v(168, Float.class),
    re_avg(208, Float.class),
    re_avg2(44, Float.class),
    re_max(216, Float.class),
    re_max2(52, Float.class);

    private int offset;
    private Class valueType;

    /**
     * The type parameter only ties the argument to a Class object. The raw field keeps no generic
     * information.
     */
    private <T> CalItem(int offset, Class<T> valueType) {
        this.offset = offset;
        this.valueType = valueType;
    }

    public int getOffset() {
        return offset;
    }

    public Class getValueType() {
        return valueType;
    }
}
