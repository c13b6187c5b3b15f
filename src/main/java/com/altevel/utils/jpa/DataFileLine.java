package com.altevel.utils.jpa;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Абстрактный класс, позволяющий сохранить файл в базе данных
 *
 * @param <F> родитель, класс, наследник от DataFile
 */
@MappedSuperclass
public abstract class DataFileLine<F extends DataFile> {
	@Index									// индекс как зависимость к родителю
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "file_id", nullable = false)
	protected F file;

	/**
	 * Chunk position in the file; lines are loaded ordered by it, so chunks reassemble in write
	 * order.
	 */
	@Column(name = "row_index", nullable = false)
	protected int index;					// индекс строки в таблице

	/**
	 * One encoded chunk per row, up to 3072 characters.
	 */
	@Column(name = "row_value", length = 1024 * 3, nullable = false)
	protected String value;					// значение строки

	/**
	 * Получить значение строки
	 * @return
	 */
	public String getValue() {
		return value;
	}
}
