/*
 * Checks that AusAssert failures surface as AssertionError messages, and that ErrorCode and
 * AusException turn any throwable into a numbered code and a message. The helper failure runs one
 * check, requires it to throw AssertionError and returns only the message, so each assertion
 * compares text alone. The second test traces how parse and format unwrap reflective wrappers, map
 * unrecognised types to generic codes and keep an exception that already carries a code.
 */
package com.galrotix.aus.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

import junit.framework.AssertionFailedError;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.galrotix.aus.common.tool.AusAssert;

/** AusAssert's messages and the codes ErrorCode and AusException give them. */
public class ErrorCodeTest {

    /**
     * assertThrows fails the test if the lambda returns normally, so every check passed here must
     * reject its input.
     */
    private static String failure(Runnable check) {
        return assertThrows(AssertionError.class, check::run).getMessage();
    }

    @Test
    public void assertionsCarryMessages() {
        // 128 characters is accepted, and the line below shows that 129 is refused, so 128 is the
        // largest length allowed.
        AusAssert.assertFieldValid("角色", StringUtils.repeat("角", 128));
        assertEquals("角色不能为空", failure(() -> AusAssert.assertFieldValid("角色", "")));
        assertEquals("角色不能为空", failure(() -> AusAssert.assertFieldValid("角色", null)));
        assertEquals("角色长度超过限制", failure(() -> AusAssert.assertFieldValid("角色", StringUtils.repeat("x", 129))));
        assertEquals("msg", failure(() -> AusAssert.assertNotEmpty("msg", "")));
        AusAssert.assertFieldNotEmpty("name", new Object[0]);
        assertEquals("name can't be null", failure(() -> AusAssert.assertFieldNotEmpty("name", null)));
        assertEquals("name can't be empty", failure(() -> AusAssert.assertFieldNotEmpty("name", new ArrayList<String>())));
        assertEquals("name can't be empty", failure(() -> AusAssert.assertFieldNotEmpty("name", new String[0])));
        assertEquals("name can't be empty", failure(() -> AusAssert.assertFieldNotEmpty("name", new int[0])));
        AusAssert.assertShardNum("分片", 1);
        assertEquals("分片设置异常，分片数最小值为1", failure(() -> AusAssert.assertShardNum("分片", 0)));
        AusAssert.assertReplication("副本", 2, 3);
        // A replication of 3 on 3 nodes is refused because the range ends at the node count minus
        // one, while 2 on 3 passes above.
        assertEquals("副本设置异常，副本数范围在0到节点数-1之间", failure(() -> AusAssert.assertReplication("副本", 3, 3)));

        // a failed check becomes the coded error the managers return
        AusException e = AusException.format(new AssertionError("角色不能为空"));
        // format maps an AssertionError to APPLICATION_ASSERT_EXCEPTION and appends the original
        // message after the code's text and " - ".
        assertEquals(ErrorCode.APPLICATION_ASSERT_EXCEPTION, e.code);
        assertEquals("021_参数异常 - 角色不能为空", e.getMessage());
    }

    @Test
    public void codesAndMessages() {
        // toInfo pads the code to three digits and fills the %s placeholders in order with the
        // given arguments.
        assertEquals("021_参数异常 - x", ErrorCode.APPLICATION_ASSERT_EXCEPTION.toInfo("x"));
        assertEquals("501_未知异常", ErrorCode.UNKNOWN_EXCEPTION.toInfo());
        // A null argument is printed as "null", unlike the "-" used below when an argument is
        // missing.
        assertEquals("001_数据请求 get null 操作异常", ErrorCode.DATA_OPERATION_EXCEPTION.toInfo("get", null));
        // too few arguments: unpadded code, every %s as "-"
        assertEquals("21_参数异常 - -", ErrorCode.APPLICATION_ASSERT_EXCEPTION.toInfo());

        IOException io = new IOException("disk");
        Throwable wrapped = new InvocationTargetException(new UndeclaredThrowableException(io));
        // getRealException removes both the InvocationTargetException and the
        // UndeclaredThrowableException layers and returns the same IOException instance.
        assertSame(io, AusException.getRealException(wrapped));
        // parse looks past the wrappers, and the IOException maps to UNKNOWN_EXCEPTION, as does a
        // JUnit AssertionFailedError, while IllegalStateException maps to UNKNOWN_ERROR.
        assertEquals(ErrorCode.UNKNOWN_EXCEPTION, ErrorCode.parse(wrapped));
        assertEquals(ErrorCode.UNKNOWN_EXCEPTION, ErrorCode.parse(new AssertionFailedError("x")));
        assertEquals(ErrorCode.UNKNOWN_ERROR, ErrorCode.parse(new IllegalStateException()));
        // A null throwable counts as success, not as an error.
        assertEquals(ErrorCode.SUCCESS, ErrorCode.parse(null));
        assertEquals(ErrorCode.NOT_EXIST_EXCEPTION, ErrorCode.parse(new AusRuntimeException(ErrorCode.NOT_EXIST_EXCEPTION, "ds")));

        AusException own = new AusException(ErrorCode.ILLEGALUSER_EXCEPTION, "bob");
        // The constructor builds the message from the code's template with the given argument
        // inserted.
        assertEquals("202_用户bob不存在", own.getMessage());
        assertEquals(ErrorCode.ILLEGALUSER_EXCEPTION, ErrorCode.parse(own));
        // format returns an AusException unchanged and returns null for null; for an
        // AusRuntimeException it keeps the code and the message.
        assertSame(own, AusException.format(own));
        assertNull(AusException.format(null));
        assertEquals("215_ds不存在", AusException.format(new AusRuntimeException(ErrorCode.NOT_EXIST_EXCEPTION, "ds")).getMessage());
        AusException fromIo = AusException.format(io);
        assertEquals(ErrorCode.UNKNOWN_EXCEPTION, fromIo.code);
        // For an unrecognised throwable, the original is kept as parent while the message holds
        // only the generic code text.
        assertSame(io, fromIo.parent);
        assertEquals("501_未知异常", fromIo.getMessage());
    }
}
