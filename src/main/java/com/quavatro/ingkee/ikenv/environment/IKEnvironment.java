package com.quavatro.ingkee.ikenv.environment;

import java.util.HashSet;
import java.util.Set;

import androidx.annotation.NonNull;

/**
 * 环境。要新增环境时，在此增加枚举即可
 *
 * @see #mName
 */
public enum
IKEnvironment {

	/** 线上生产环境 */
	Production("production"),

	/** QA 环境 */
	QA("qa"),

	/** Beta 环境 */
	Beta("beta")

	;

	/** 对应构建系统的环境名称。注意对应关系，不可设置一个无效名称 */
	@NonNull
	public final String mName;

	IKEnvironment(@NonNull String name) {
		this.mName = name;
	}

	/**
	 * 根据指定的环境名称获取相应的环境，若不存在，抛出一个 {@link Error}。
	 *
	 * @param name 环境名称
	 *
	 * @return 带有 {@link NonNull} 标记的对应环境实例，绝不为 {@code null} 值
	 *
	 * @throws Error 指定的环境名称设置的不正确
	 */
	@NonNull
	public static IKEnvironment get(@NonNull String name) {

		// Matching is exact and case-sensitive against mName, not against the constant name, so
		// "Production" does not match.
		for (final IKEnvironment e : values()) {
			if (e.mName.equals(name)) {
				return e;
			}
		}

		// Throws Error rather than Exception, so ordinary catch (Exception) blocks will not
		// intercept an unknown name.
		throw new Error("暂未支持该类型的环境: " + name);
	}


	/**
	 * 获取所有支持的环境
	 *
	 * @return 带有 {@link NonNull} 标记的所有支持的环境，如果获取失败，将抛出一个 {@link Exception} 异常
	 */
	@NonNull
	public static Set<String> getSupportedEnv() {

		final Set<String> result = new HashSet<>();

		// Fails fast if two constants share an mName, since get would otherwise always return the
		// first one.
		for (final IKEnvironment environment : values()) {
			final String name = environment.getName();
			if (result.contains(name)) {
				throw new RuntimeException("发现重复的环境名称: " + name);
			}
			result.add(name);
		}
		return result;
	}

	/**
	 * Returns the name of the environment.
	 *
	 * @return 返回由构建系统参数指定的静态常量名称(见 {@link #mName} 成员变量)
	 */
	@NonNull
	public String getName() {
		return this.mName;
	}

	@Override
	public String toString() {
		return this.getName();
	}
}
