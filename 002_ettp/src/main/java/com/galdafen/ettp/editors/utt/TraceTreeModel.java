package com.galdafen.ettp.editors.utt;

import com.galdafen.ettp.widgets.TreeModel;
import com.galdafen.trace.structure.Trace;
import com.galdafen.trace.structure.Trace.CompoundStructuralElement;
import com.galdafen.trace.structure.Trace.StructuralElement;

// Модель элементов трассы
public class TraceTreeModel implements TreeModel
{
	// Трасса
	private Trace trace;

	// Конструктор
	public TraceTreeModel( Trace trace)
	{
		this.trace = trace;
	}

	// Возвращает корневой элемент
	public Object getRoot()
	{
		// Корневым элементом является сама трасса
		return trace;
	}

	// Получить родительский узел
	public Object getParent( Object node )
	{
		// StructuralElement is tested before Trace; a null or other node is rejected.
		if ( node instanceof StructuralElement )
		{
			StructuralElement se = ( StructuralElement )node;
			
			return se.getParent();
		}
		else
			if ( node instanceof Trace )
				// Корневой элемент не имеет родителя
				return null;

		// В иных случаях сгенерировать исключение
		throw new java.lang.IllegalArgumentException(
				"Node must be structural element or trace" );
	}

	// Получить количество дочерних узлов
	public int getChildrenCount( Object node )
	{
		// Compound elements are tested before plain structural elements, so only non-compound
		// elements report zero children.
		if ( node instanceof CompoundStructuralElement )
		{
			// Если узел является составным структурным элементом, то 
			// получить из него список дочерних узлов и вернуть количество
			CompoundStructuralElement se = ( CompoundStructuralElement )node;
			
			return se.getChildren().size();
		}
		else
			if ( node instanceof StructuralElement )
				// Иначе вернуть 0
				return 0;
			else
				if ( node instanceof Trace )
				{
					// Если узел является трассой, то получить из неё список
					// дочерних элементов и вернуть количество
					Trace trace = ( Trace )node;
					
					return trace.getChildren().size();
				}

		// В иных случаях сгенерировать исключение
		throw new java.lang.IllegalArgumentException(
				"Node must be structural element or trace" );
	}

	// Получить дочерний узел по индексу
	public Object getChildAt( Object parent,
														int index )
	{
		// Non-compound elements have no children and are rejected like unknown nodes; the index is
		// not checked here.
		if ( parent instanceof CompoundStructuralElement )
		{
			CompoundStructuralElement se = ( CompoundStructuralElement )parent;
			
			return se.getChildren( index );
		}
		else
			if ( parent instanceof Trace )
			{
				Trace trace = ( Trace )parent;
				
				return trace.getChildren().get( index );
			}

		// В иных случаях сгенерировать исключение
		throw new java.lang.IllegalArgumentException(
				"Parent must be structural element or trace" );
	}
}
