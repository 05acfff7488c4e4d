package com.dalvavan.microserver;

/**
 * Yields a processing module; see the interface for its lifecycle.
 */
public interface MSModuleFactory {

	/**
	 * 処理モジュールを生成して返す。
	 * @return  処理モジュール
	 */
	MSModule create();
}
